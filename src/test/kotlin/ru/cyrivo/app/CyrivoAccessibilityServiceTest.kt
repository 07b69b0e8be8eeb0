package ru.cyrivo.app

import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED
import android.view.accessibility.AccessibilityEvent.TYPE_VIEW_SCROLLED
import android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
import android.view.accessibility.AccessibilityNodeInfo
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityRecord
import ru.cyrivo.app.CyrivoAccessibilityService.Companion.INSTAGRAM_FEED_LIST_ID
import ru.cyrivo.app.CyrivoAccessibilityService.Companion.INSTAGRAM_PACKAGE
import ru.cyrivo.app.CyrivoAccessibilityService.Companion.INSTAGRAM_REELS_PAGER_ID
import ru.cyrivo.app.CyrivoAccessibilityService.Companion.TIKTOK_PACKAGE
import ru.cyrivo.app.CyrivoAccessibilityService.Companion.VK_CLIPS_SURFACE_ID
import ru.cyrivo.app.CyrivoAccessibilityService.Companion.VK_FEED_LIST_ID
import ru.cyrivo.app.CyrivoAccessibilityService.Companion.VK_NEWS_TAB_ID
import ru.cyrivo.app.CyrivoAccessibilityService.Companion.VK_PACKAGE
import ru.cyrivo.app.CyrivoAccessibilityService.Companion.VK_POST_HEADER_ID
import ru.cyrivo.app.core.DetectorSnapshot
import ru.cyrivo.app.data.TmLocalDatabase
import ru.cyrivo.app.product.InterventionEngine
import ru.cyrivo.app.product.ProductPolicy.InterventionSettings
import ru.cyrivo.app.storage.AppState
import ru.cyrivo.app.storage.DailyStatsStore
import ru.cyrivo.app.storage.ServerClock
import ru.cyrivo.app.ui.ScrollSessionRepository

@RunWith(RobolectricTestRunner::class)
class CyrivoAccessibilityServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val snapshot get() = AppState.get(app).snapshot
    private lateinit var service: CyrivoAccessibilityService

    @Before
    fun setUp() {
        TestSupport.resetApp()
        AppState.setScheduleEnabled(app, false)
        service = connect()
    }

    private fun connect() = Robolectric.buildService(CyrivoAccessibilityService::class.java).create().get()
        .also { it.onServiceConnected() }

    private fun node(id: String?, top: Int = 0, bottom: Int = 0, text: String? = null, vararg children: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            viewIdResourceName = id
            setBoundsInScreen(Rect(0, top, 1080, bottom))
            this.text = text
            children.forEach { shadowOf(this).addChild(it) }
        }

    private fun send(type: Int, pkg: String, source: AccessibilityNodeInfo?, dy: Int = 0, from: Int = -1, to: Int = -1, scrollY: Int = -1, cls: String = "") {
        val event = AccessibilityEvent.obtain(type).apply {
            packageName = pkg
            className = cls
            eventTime = SystemClock.uptimeMillis()
            scrollDeltaY = dy
            fromIndex = from
            toIndex = to
            itemCount = 50
            this.scrollY = scrollY
        }
        if (source != null) Shadow.extract<ShadowAccessibilityRecord>(event).setSourceNode(source)
        service.onAccessibilityEvent(event)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun reel(index: Int) = send(TYPE_VIEW_SCROLLED, INSTAGRAM_PACKAGE, node(INSTAGRAM_REELS_PAGER_ID, 0, 2000), dy = 1800, from = index, to = index)

    /** Instagram's feed list with one post of [author] under its profile header. */
    private fun instagramFeed(author: String) = node(INSTAGRAM_FEED_LIST_ID, 200, 2200, null,
        node(null, 200, 1500, null,
            node("com.instagram.android:id/row_feed_profile_header", 250, 350, null,
                node("com.instagram.android:id/row_feed_photo_profile_name", 250, 350, author)),
            node(null, 350, 1500, "Фото от $author")))

    private fun vkFeed() = node(VK_FEED_LIST_ID, 0, 2000, null,
        node(null, 0, 1000, null, node(VK_POST_HEADER_ID, 100, 200, "Клуб любителей чая")),
        node(null, 1000, 2000, null, node(VK_POST_HEADER_ID, 1100, 1200, "Новости района")))

    @Test
    fun reelIsCountedOnceAndNotAgainOnItsReturn() {
        reel(0)
        reel(1)
        reel(0)
        assertEquals(2, snapshot.reelCount)

        // The pager starts again at 0 on a new visit: its reels are new ones.
        send(TYPE_WINDOW_STATE_CHANGED, "com.android.launcher3", null)
        send(TYPE_WINDOW_STATE_CHANGED, INSTAGRAM_PACKAGE, null)
        reel(0)
        reel(1)
        assertEquals(4, snapshot.reelCount)
    }

    @Test
    fun instagramPostCountsAfterItsDwellNotOnReverseScrollAndNotTwice() {
        send(TYPE_VIEW_SCROLLED, INSTAGRAM_PACKAGE, instagramFeed("alice"), dy = 400, from = 5)
        idle(500)
        assertEquals(0, snapshot.feedPostCount)
        idle(600)
        assertEquals(1, snapshot.feedPostCount)

        send(TYPE_VIEW_SCROLLED, INSTAGRAM_PACKAGE, instagramFeed("bob"), dy = -400, from = 4)
        idle(1500)
        assertEquals(1, snapshot.feedPostCount)

        send(TYPE_VIEW_SCROLLED, INSTAGRAM_PACKAGE, instagramFeed("alice"), dy = 400, from = 5)
        idle(1500)
        assertEquals(1, snapshot.feedPostCount)
    }

    @Test
    fun pendingPostThatLeftTheFeedIsCancelledAfterRetries() {
        send(TYPE_VIEW_SCROLLED, INSTAGRAM_PACKAGE, instagramFeed("alice"), dy = 400, from = 5)
        // The window now shows a feed without that post: the dwell must not confirm it.
        shadowOf(service).setRootInActiveWindow(node(null, 0, 2400, null, instagramFeed("carol")))
        idle(1000 + 3 * 120 + 100)
        assertEquals(0, snapshot.feedPostCount)
    }

    @Test
    fun enteredFeedIsProbedForThePostOnScreenButNotRightAfterReels() {
        reel(0)
        shadowOf(service).setRootInActiveWindow(node(null, 0, 2400, null, instagramFeed("alice")))
        send(TYPE_WINDOW_STATE_CHANGED, INSTAGRAM_PACKAGE, null)
        idle(1200)
        assertEquals(0, snapshot.feedPostCount)
        idle(1000)
        send(TYPE_WINDOW_STATE_CHANGED, INSTAGRAM_PACKAGE, null)
        idle(1100)
        assertEquals(1, snapshot.feedPostCount)
    }

    @Test
    fun vkPostCountsOnlyOnTheNewsRouteAndClipsCountOnTheirSurface() {
        send(TYPE_VIEW_CLICKED, VK_PACKAGE, node("com.vkontakte.android:id/tab_profile"))
        send(TYPE_VIEW_SCROLLED, VK_PACKAGE, vkFeed(), dy = 300, from = 3)
        idle(1200)
        assertEquals(0, snapshot.vkFeedPostCount)

        send(TYPE_VIEW_CLICKED, VK_PACKAGE, node(VK_NEWS_TAB_ID))
        send(TYPE_VIEW_SCROLLED, VK_PACKAGE, vkFeed(), dy = 300, from = 3)
        idle(1200)
        assertEquals(1, snapshot.vkFeedPostCount)

        send(TYPE_VIEW_SCROLLED, VK_PACKAGE, node(VK_CLIPS_SURFACE_ID, 0, 2000), dy = 1800, from = 0, to = 1)
        assertEquals(1, snapshot.vkClipCount)
        assertEquals(1, snapshot.vkFeedPostCount)
    }

    @Test
    fun tiktokPageIsCountedFromThePagerViewport() {
        val pager = node("com.zhiliaoapp.musically:id/viewpager", 0, 2000)
        send(TYPE_VIEW_SCROLLED, TIKTOK_PACKAGE, pager, dy = 2000, scrollY = 2000, cls = "androidx.viewpager.widget.ViewPager")
        assertEquals(1, snapshot.tiktokDiagnosticCount)
    }

    @Test
    fun eventLogGivesTodaysSessionAndCountsAreQueued() {
        reel(0)
        reel(1)
        val sessions = ScrollSessionRepository.today(app).sessions
        assertEquals(1, sessions.size)
        assertEquals(2, sessions[0].views)
        val queued = TmLocalDatabase.get(app).readableDatabase
            .rawQuery("SELECT SUM(quantity) FROM client_events WHERE source=?", arrayOf("INSTAGRAM_REELS"))
            .use { it.moveToFirst(); it.getInt(0) }
        assertEquals(2, queued)
    }

    @Test
    fun pauseStopsCountingAndWatchedTime() {
        send(TYPE_VIEW_SCROLLED, INSTAGRAM_PACKAGE, instagramFeed("alice"), dy = 400, from = 5)
        AppState.pauseFor(app, 30, "тест")
        idle(1100)
        assertEquals(0, snapshot.feedPostCount)
        send(TYPE_WINDOW_STATE_CHANGED, INSTAGRAM_PACKAGE, null)
        reel(0)
        assertEquals(0, snapshot.reelCount)
        assertEquals(0L, AppState.get(app).monitoredActiveSinceMs)
        assertTrue(AppState.get(app).lastEventSummary.contains("ПАУЗА"))

        AppState.clearPause(app)
        send(TYPE_WINDOW_STATE_CHANGED, INSTAGRAM_PACKAGE, null)
        reel(1)
        assertEquals(1, snapshot.reelCount)
        assertTrue(AppState.get(app).monitoredActiveSinceMs > 0L)

        // The schedule ends while the reels stay in front: watched time stops with the counting.
        val now = LocalDateTime.ofInstant(Instant.ofEpochMilli(ServerClock.correctedNowMs()), ZoneId.systemDefault())
        AppState.setSchedule(app, now.hour * 60 + now.minute + 60, now.hour * 60 + now.minute + 120)
        reel(2)
        assertEquals(1, snapshot.reelCount)
        assertEquals(0L, AppState.get(app).monitoredActiveSinceMs)
    }

    @Test
    fun reminderStartsOncePerThreshold() {
        InterventionEngine.save(app, InterventionSettings(shortFormThreshold = 5))
        repeat(11) { reel(it) }
        val started = generateSequence { shadowOf(service).nextStartedActivity }.toList()
        assertEquals(listOf(5, 10), started.map { it.getIntExtra(MainActivity.EXTRA_REMINDER_COUNT, -1) }.sorted())
        assertEquals(MainActivity::class.java.name, started[0].component?.className)
        assertTrue(started[0].flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun detectorsStartFromSavedCountsAndFromZeroAfterReset() {
        AppState.setSnapshot(app, DetectorSnapshot(reelCount = 7, tiktokDiagnosticCount = 2), "")
        service = connect()
        reel(0)
        assertEquals(8, snapshot.reelCount)
        assertEquals(2, snapshot.tiktokDiagnosticCount)

        AppState.requestReset(app)
        reel(0)
        assertEquals(1, snapshot.reelCount)
        assertEquals(0, snapshot.tiktokDiagnosticCount)
    }

    @Test
    fun aNewDayArchivesYesterdayAndTheDetectorsCountFromZero() {
        val yesterday = LocalDate.now().minusDays(1).toString()
        app.getSharedPreferences("cyrivo_state", 0).edit().putString("dayKey", yesterday)
            .putInt("reelCount", 5).putInt("vkClipCount", 2).putLong("monitoredAccumulatedMs", 90_000L).commit()
        TestSupport.resetApp()
        service = connect()
        assertEquals(DailyStatsStore.Day(yesterday, 5, 0, 0, 2, 0, 90_000L), DailyStatsStore.recent(app).single())
        reel(0)
        assertEquals(1, snapshot.reelCount)
        assertEquals(0, snapshot.vkClipCount)
    }

    @Test
    fun feedWithoutPostHeaderIsCapturedForInternalTools() {
        val feed = node(INSTAGRAM_FEED_LIST_ID, 200, 2200, null, node("com.instagram.android:id/stories_tray", 200, 500))
        send(TYPE_VIEW_SCROLLED, INSTAGRAM_PACKAGE, feed, dy = 300, from = 0)
        val line = File(app.filesDir, "logs/cyrivo-feed-structure.jsonl").readLines().single()
        assertTrue(line.contains("WAITING_FEED_HEADER_V11"))
        assertTrue(line.contains("stories_tray"))
    }
}
