/*
 * Counts short videos and feed posts seen in Instagram, VK and TikTok from accessibility events
 * and publishes the totals to AppState. onAccessibilityEvent tracks the day and the foreground
 * package, stops while the monitoring gate is off, and routes events onward: window changes go to
 * feed probes, VK clicks to the route gate, and scrolls to per-app handlers that each return a
 * Step. A feed post counts only after a dwell, which a Runnable on the main-thread handler
 * rechecks. publish merges all detector counts into one snapshot, then stores and logs it. When
 * something counted, it may also show the reminder.
 */
package ru.cyrivo.app

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import ru.cyrivo.app.core.DetectorSnapshot
import ru.cyrivo.app.core.DwellRevalidationPolicy
import ru.cyrivo.app.core.FeedDetector
import ru.cyrivo.app.core.InstagramFeedSeedGate
import ru.cyrivo.app.core.InstagramReelsRouteSignal
import ru.cyrivo.app.core.ReelDetector
import ru.cyrivo.app.core.ScrollSample
import ru.cyrivo.app.core.TikTokDiagnosticDetector
import ru.cyrivo.app.core.VkExperimentalDetector
import ru.cyrivo.app.core.VkFeedRouteGate
import ru.cyrivo.app.core.VkFeedSeedGate
import ru.cyrivo.app.core.VkNewsSurfacePolicy
import ru.cyrivo.app.data.DetectorEventBridge
import ru.cyrivo.app.product.InterventionEngine
import ru.cyrivo.app.storage.AppState
import ru.cyrivo.app.storage.FeedDiagnosticCapture
import ru.cyrivo.app.storage.ServerClock
import ru.cyrivo.app.sync.SyncCoordinator

/**
 * Receives the scroll, click and window events of Instagram, VK and TikTok and drives the
 * detectors of core/ with them. Event times are uptime milliseconds, like AccessibilityEvent's.
 */
class CyrivoAccessibilityService : AccessibilityService() {
    companion object {
        const val INSTAGRAM_PACKAGE = "com.instagram.android"
        const val VK_PACKAGE = "com.vkontakte.android"
        const val TIKTOK_PACKAGE = "com.zhiliaoapp.musically"
        /**
         * onScroll drops any package outside this set, and a window change from any other package
         * turns the monitored-foreground flag off.
         */
        val MONITORED_PACKAGES = setOf(INSTAGRAM_PACKAGE, VK_PACKAGE, TIKTOK_PACKAGE)

        /** The same pager id ReelDetector expects. */
        const val INSTAGRAM_REELS_PAGER_ID = "com.instagram.android:id/clips_viewer_view_pager"
        /** Instagram's main feed list; its rows hold FeedDetector's profile headers. */
        const val INSTAGRAM_FEED_LIST_ID = "android:id/list"

        /** VK's news list: each child is one row, a post's row holds a VK_POST_HEADER_ID node. */
        const val VK_FEED_LIST_ID = "com.vkontakte.android:id/list"
        /**
         * vkAnchors looks for this id inside each list row; a row without it gives no anchor, and
         * the texts under it form the anchor's key.
         */
        const val VK_POST_HEADER_ID = "com.vkontakte.android:id/post_header"
        /** The clips (and Dzen) pager; inside the window it is also the clip marker of the policy. */
        const val VK_CLIPS_SURFACE_ID = "com.vkontakte.android:id/clips_pager"
        /**
         * onVkFeed reads this node's isSelected as one input of the strong news evidence.
         */
        const val VK_NEWS_TAB_ID = "com.vkontakte.android:id/tab_news"
        /**
         * onVkFeed compares this node's text with VK_HOME_TITLE by exact string equality, so any
         * other wording makes homeTitleVisible false.
         */
        const val VK_TOOLBAR_TITLE_ID = "com.vkontakte.android:id/toolbar_title"
        private const val VK_HOME_TITLE = "Главная"

        /** Feed probing is held back this long after the last real reels move. */
        const val REELS_COOLDOWN_MS = 2_000L

        /**
         * Both logs live in filesDir/logs and get one JSON object appended per line.
         */
        const val EVENT_LOG = "cyrivo-events.jsonl"
        const val FEED_STRUCTURE_LOG = "cyrivo-feed-structure.jsonl"
    }

    /** What one sample counted. */
    private data class Step(
        val reason: String,
        val reels: Int = 0,
        val feedPosts: Int = 0,
        val vkFeedPosts: Int = 0,
        val vkClips: Int = 0,
        val tiktok: Int = 0,
        val feedActive: Boolean = false
    ) {
        /**
         * Sums the five counts only; feedActive is not part of it. publish runs onCounted only
         * when the sum is above zero.
         */
        val total: Int get() = reels + feedPosts + vkFeedPosts + vkClips + tiktok
    }

    /**
     * Posts the dwell confirmations, so they run on the main thread; each one is removed through
     * the Runnable stored in instagramConfirm or vkConfirm.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val reelDetector = ReelDetector()
    private val feedDetector = FeedDetector()
    private val feedSeedGate = InstagramFeedSeedGate()
    private val vkDetector = VkExperimentalDetector()
    private val vkRouteGate = VkFeedRouteGate()
    private val vkSeedGate = VkFeedSeedGate()
    private val tiktokDetector = TikTokDiagnosticDetector()

    /**
     * Sentinel for "no reels move yet". uptimeMillis minus Long.MIN_VALUE / 4 stays far above
     * REELS_COOLDOWN_MS without overflowing Long, so the cooldown reads false.
     */
    private var lastReelsMoveMs = Long.MIN_VALUE / 4L
    /**
     * Starts empty, so the first window change from a named package counts as entering an app and
     * arms the seed gates.
     */
    private var foregroundPackage = ""
    /**
     * The last feed list node handled for each app; currentFeed falls back to it when
     * rootInActiveWindow is null.
     */
    private var lastInstagramFeed: AccessibilityNodeInfo? = null
    private var lastVkFeed: AccessibilityNodeInfo? = null
    /**
     * At most one dwell check per app is posted at a time, because scheduling removes the previous
     * Runnable before storing the new one.
     */
    private var instagramConfirm: Runnable? = null
    private var vkConfirm: Runnable? = null
    /**
     * Stays -1 until onServiceConnected copies AppState's resetGeneration; stateListener compares
     * against it.
     */
    private var generation = -1

    /**
     * A state update with an unchanged generation leaves the detectors alone.
     */
    private val stateListener: (AppState.UiState) -> Unit = { state ->
        // A reset or a new day raises the generation: the detectors start from zero.
        if (state.resetGeneration != generation) {
            generation = state.resetGeneration
            resetDetectors()
        }
    }

    /**
     * Restores the counters from the stored snapshot before subscribing, so a reconnect continues
     * the day's counts instead of starting at zero.
     */
    public override fun onServiceConnected() {
        super.onServiceConnected()
        val state = AppState.get(this)
        AppState.setServiceConnected(this, true)
        ServerClock.loadFromDb(this)
        DetectorEventBridge.initialize(this, state.dayKey, state.snapshot)
        reelDetector.seedFrom(state.snapshot)
        feedDetector.seedCount(state.snapshot.feedPostCount)
        vkDetector.seed(state.snapshot.vkFeedPostCount, state.snapshot.vkClipCount)
        tiktokDetector.seed(state.snapshot.tiktokDiagnosticCount)
        // Set before subscribe, so a listener call carrying the same generation does not wipe the
        // detectors just seeded.
        generation = state.resetGeneration
        AppState.subscribe(stateListener)
    }

    /**
     * Only flags the service as disconnected; the subscription and pending handler callbacks stay
     * until onDestroy.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        AppState.setServiceConnected(this, false)
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        // A null token removes every pending callback and message, so no dwell confirmation runs
        // after the service is gone.
        handler.removeCallbacksAndMessages(null)
        AppState.unsubscribe(stateListener)
        AppState.setMonitoredForeground(this, false)
        AppState.setServiceConnected(this, false)
        super.onDestroy()
    }

    override fun onInterrupt() = Unit

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        // Empty when the event carries no package name; such a value matches no monitored package.
        val pkg = event.packageName?.toString().orEmpty()
        AppState.ensureCurrentDay(this)
        val gate = AppState.monitoringGate()

        // This block runs even while the gate is off. The foreground flag then goes false, and app
        // switches still arm the seed gates and start new reels sessions.
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // Watched time runs only while a monitored app is in front and monitoring is on.
            AppState.setMonitoredForeground(this, pkg in MONITORED_PACKAGES && gate.active)
            // Only a change of package counts here. Going from Instagram to VK and back arms both
            // seed gates twice, while repeated window changes inside one app arm nothing.
            if (pkg != foregroundPackage) {
                // Entering an app (again) lets its feed be probed once and its reels pager count anew.
                reelDetector.startNewSession()
                feedSeedGate.arm()
                vkSeedGate.arm()
                foregroundPackage = pkg
            }
        }

        if (!gate.active) {
            // Pending posts are dropped, not kept, so a post that was pending when counting
            // stopped is never confirmed later.
            cancelPendingDwell()
            AppState.setMonitoredForeground(this, false)
            val summary = "Подсчёт остановлен · ${gate.reason}"
            // The summary is written only when it differs, so a stream of events while stopped
            // does not rewrite the same text each time.
            if (AppState.get(this).lastEventSummary != summary) AppState.setLastSummary(this, summary)
            return
        }

        // Window changes probe only the Instagram and VK feeds, clicks matter only in VK, and
        // scrolls go to onScroll, which checks the package itself.
        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> when (pkg) {
                INSTAGRAM_PACKAGE -> probeInstagramFeed()
                VK_PACKAGE -> probeVkFeed()
            }
            AccessibilityEvent.TYPE_VIEW_CLICKED -> if (pkg == VK_PACKAGE) onVkClick(event)
            AccessibilityEvent.TYPE_VIEW_SCROLLED -> onScroll(event, pkg)
        }
    }

    private fun onScroll(event: AccessibilityEvent, pkg: String) {
        if (pkg !in MONITORED_PACKAGES) return
        // May be null; then sourceViewId is empty. In that case the Instagram and VK branches log
        // the sample as ignored, and TikTok gets a height of 0.
        val source = event.source
        // scrollDeltaY exists from Android 9 (API 28); on earlier versions deltaY is 0 in every
        // sample.
        val sample = ScrollSample(
            packageName = pkg,
            eventTimeMs = event.eventTime,
            deltaY = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) event.scrollDeltaY else 0,
            fromIndex = event.fromIndex,
            toIndex = event.toIndex,
            itemCount = event.itemCount,
            className = event.className?.toString().orEmpty(),
            sourceViewId = source?.viewIdResourceName.orEmpty(),
            scrollY = event.scrollY
        )
        val step = when (pkg) {
            INSTAGRAM_PACKAGE -> onInstagramScroll(source, sample)
            VK_PACKAGE -> onVkScroll(source, sample)
            else -> {
                // TikTok is the else branch because onScroll already admitted only monitored
                // packages; the detector gets the source node's screen height.
                val result = tiktokDetector.onScroll(sample, source?.let { boundsOf(it).height() } ?: 0)
                Step(result.reason, tiktok = result.newlyCandidate)
            }
        }
        // Ignored samples are published too, so every monitored scroll updates the summary and
        // adds one event-log line.
        publish(pkg, step)
    }

    // ---- Instagram ----

    private fun onInstagramScroll(source: AccessibilityNodeInfo?, sample: ScrollSample): Step {
        if (sample.sourceViewId == INSTAGRAM_REELS_PAGER_ID) {
            // A recycled page that stays put is not a reels move and does not hold the feed back.
            if (!InstagramReelsRouteSignal.isRouteEvidence(sample.fromIndex, sample.toIndex, sample.deltaY, sample.itemCount)) {
                return Step("REELS_RECYCLED_PAGE_IGNORED")
            }
            // Updated only for scrolls that pass the route check, so the feed-probe cooldown
            // measures real reels moves.
            lastReelsMoveMs = sample.eventTimeMs
            // Arming here lets the feed be probed once again when the user leaves reels for the
            // feed.
            feedSeedGate.arm()
            val decision = reelDetector.onScroll(sample)
            return Step(decision.reason, reels = decision.newlyCounted)
        }
        // FeedDetector gets the list node itself, so a feed scroll without a source node is
        // ignored.
        if (sample.sourceViewId == INSTAGRAM_FEED_LIST_ID && source != null) return onInstagramFeed(source, sample)
        return Step("INSTAGRAM_OTHER_SCROLL_IGNORED")
    }

    /**
     * Shared by real scrolls and probeInstagramFeed. Disarming the seed gate after either one
     * stops a second probe until something arms the gate again.
     */
    private fun onInstagramFeed(feed: AccessibilityNodeInfo, sample: ScrollSample): Step {
        val result = feedDetector.onMainFeedScroll(feed, sample)
        feedSeedGate.disarm()
        lastInstagramFeed = feed
        if (feedDetector.hasPendingUncounted()) {
            // Each feed sample reposts the check with attempt 0 for the dwell time still left. A
            // null remainder becomes 0, so the check runs on the next handler turn.
            scheduleInstagramConfirm(feedDetector.pendingRemainingMs(SystemClock.uptimeMillis()) ?: 0L, 0)
        }
        // Written only when no profile header is in the band, and only in builds with internal
        // tools.
        if (!result.headerInBand) captureFeedStructure(INSTAGRAM_PACKAGE, result.reason, feed)
        return Step(result.reason, feedPosts = result.newlyCountedPosts, feedActive = true)
    }

    /** The post already on screen when the feed is entered starts its dwell without a scroll. */
    private fun probeInstagramFeed() {
        // Example: a reels move at uptime 10_000 and this window change at 11_500 give 1_500 <
        // 2_000, so the gate is told the cooldown is on.
        val reelsCooldown = SystemClock.uptimeMillis() - lastReelsMoveMs < REELS_COOLDOWN_MS
        if (!feedSeedGate.shouldProbe(reelsCooldown, feedDetector.hasPendingUncounted())) return
        // If there is no active window, or no feed list in it, nothing is probed or published.
        val feed = rootInActiveWindow?.let { findById(it, INSTAGRAM_FEED_LIST_ID) } ?: return
        publish(INSTAGRAM_PACKAGE, onInstagramFeed(feed, probeSample(INSTAGRAM_PACKAGE, feed)))
    }

    private fun scheduleInstagramConfirm(delayMs: Long, attempt: Int) {
        instagramConfirm?.let(handler::removeCallbacks)
        // The key of the pending post at scheduling time. If the detector moves to another post
        // before the Runnable runs, confirmInstagram sees a different key and returns.
        val expectedKey = feedDetector.pendingKey()
        instagramConfirm = Runnable { confirmInstagram(expectedKey, attempt) }.also { handler.postDelayed(it, delayMs) }
    }

    private fun confirmInstagram(expectedKey: String, attempt: Int) {
        // Stale run. Returning without cancelling leaves the newer pending post alone, since it
        // has its own scheduled check.
        if (feedDetector.pendingKey() != expectedKey) return
        // Monitoring stopped in the meantime, so the pending post is dropped rather than counted.
        if (!AppState.monitoringGate().active) return feedDetector.cancelPending()
        val now = SystemClock.uptimeMillis()
        val feed = currentFeed(INSTAGRAM_FEED_LIST_ID, lastInstagramFeed)
        // The pending post is still on screen, so it is counted now if mature; otherwise newly is
        // 0 and this run publishes nothing.
        if (feedDetector.isPendingCandidateCurrent(feed, now)) {
            val newly = feedDetector.confirmPendingIfMature(now)
            if (newly > 0) publish(INSTAGRAM_PACKAGE, Step("FEED_DWELL_CONFIRMED_V11", feedPosts = newly, feedActive = true))
        } else if (DwellRevalidationPolicy.shouldRetry(attempt, expectedKey, feedDetector.pendingKey(), feedDetector.hasPendingUncounted())) {
            // The post is no longer on screen. DwellRevalidationPolicy uses the attempt number,
            // both keys and the pending flag to decide whether to look again after RETRY_DELAY_MS;
            // otherwise the post is cancelled.
            scheduleInstagramConfirm(DwellRevalidationPolicy.RETRY_DELAY_MS, attempt + 1)
        } else {
            feedDetector.cancelPending()
        }
    }

    // ---- VK ----

    private fun onVkClick(event: AccessibilityEvent) {
        // Clicks without a source node or a view id are ignored.
        val viewId = event.source?.viewIdResourceName ?: return
        vkRouteGate.onTabClick(viewId)
        // Entering news probes the feed at once. Any other route arms the seed gate, so the next
        // return to news can probe.
        if (vkRouteGate.isNews) probeVkFeed() else vkSeedGate.arm()
    }

    private fun onVkScroll(source: AccessibilityNodeInfo?, sample: ScrollSample): Step {
        if (sample.sourceViewId == VK_CLIPS_SURFACE_ID) {
            // Only the first clips scroll after another route starts a clip session and arms the
            // feed seed gate; later clips scrolls just feed the detector.
            if (vkRouteGate.currentRoute() != VkFeedRouteGate.Route.CLIPS) {
                vkRouteGate.onClipSurface()
                vkDetector.beginClipSession()
                vkSeedGate.arm()
            }
            val result = vkDetector.onClipScroll(sample)
            return Step(result.reason, vkClips = result.newlyClips)
        }
        if (sample.sourceViewId == VK_FEED_LIST_ID && source != null) return onVkFeed(source, sample)
        // vkDetector.ignored builds the result; only its reason is kept, with no counts.
        return Step(vkDetector.ignored("VK_OTHER_SCROLL_IGNORED").reason)
    }

    private fun onVkFeed(feed: AccessibilityNodeInfo, sample: ScrollSample): Step {
        // Rows without collection item info get their index from the event's fromIndex.
        val anchors = vkAnchors(feed, sample.fromIndex)
        // Without an active window, the clip, tab and title checks below look only inside the feed
        // list.
        val root = rootInActiveWindow ?: feed
        // True when the clips pager exists anywhere in the searched tree. It forces the
        // anchor-based inference to false and is also passed to the strong-evidence check.
        val clipMarkers = findById(root, VK_CLIPS_SURFACE_ID) != null
        val newsTabSelected = findById(root, VK_NEWS_TAB_ID)?.isSelected == true
        val homeTitleVisible = findById(root, VK_TOOLBAR_TITLE_ID)?.text?.toString() == VK_HOME_TITLE
        // Anchors with a key come from real posts; the news tab or home title make them strong.
        vkRouteGate.inferNewsFromAnchors(anchors.any { it.key.isNotBlank() } && !clipMarkers)
        vkRouteGate.recoverNewsFromStrongLiveEvidence(
            VkNewsSurfacePolicy.isStrongNewsEvidence(anchors.isNotEmpty(), newsTabSelected, homeTitleVisible, clipMarkers)
        )
        // Off the news route, no dwell is scheduled and the seed gate keeps its state, so a later
        // probe stays possible.
        if (!vkRouteGate.isNews) {
            return Step(vkDetector.ignored("VK_ROUTE_${vkRouteGate.currentRoute()}_IGNORED", "feed").reason)
        }
        // Screen coordinates, the same space as the anchor bounds from boundsOf.
        val viewport = boundsOf(feed)
        val result = vkDetector.onFeedScroll(sample, anchors, viewport.top, viewport.bottom)
        vkSeedGate.disarm()
        lastVkFeed = feed
        if (vkDetector.hasPendingFeedUncounted()) {
            scheduleVkConfirm(vkDetector.pendingFeedRemainingMs(SystemClock.uptimeMillis()) ?: 0L, 0)
        }
        // The structure is captured only when no row held a post header.
        if (anchors.isEmpty()) captureFeedStructure(VK_PACKAGE, result.reason, feed)
        return Step(result.reason, vkFeedPosts = result.newlyFeed, feedActive = true)
    }

    private fun probeVkFeed() {
        // Probes only when the seed gate agrees, given the news route and whether a post is
        // already pending.
        if (!vkSeedGate.shouldProbe(vkRouteGate.isNews, vkDetector.hasPendingFeedUncounted())) return
        val feed = rootInActiveWindow?.let { findById(it, VK_FEED_LIST_ID) } ?: return
        publish(VK_PACKAGE, onVkFeed(feed, probeSample(VK_PACKAGE, feed)))
    }

    private fun scheduleVkConfirm(delayMs: Long, attempt: Int) {
        vkConfirm?.let(handler::removeCallbacks)
        val expectedKey = vkDetector.pendingFeedKey()
        vkConfirm = Runnable { confirmVk(expectedKey, attempt) }.also { handler.postDelayed(it, delayMs) }
    }

    private fun confirmVk(expectedKey: String, attempt: Int) {
        if (vkDetector.pendingFeedKey() != expectedKey) return
        if (!AppState.monitoringGate().active) return vkDetector.cancelPendingFeed()
        val feed = currentFeed(VK_FEED_LIST_ID, lastVkFeed)
        // An empty Rect when no feed is found; current is then false anyway, because it requires a
        // feed.
        val viewport = feed?.let(::boundsOf) ?: Rect()
        // Passing fromIndex -1 makes row indices come only from collection item info or the child
        // slot.
        val current = vkRouteGate.isNews && feed != null &&
            vkDetector.isPendingFeedCurrent(vkAnchors(feed, -1), viewport.top, viewport.bottom)
        if (current) {
            val newly = vkDetector.confirmPendingFeedIfMature(SystemClock.uptimeMillis())
            if (newly > 0) publish(VK_PACKAGE, Step("VK_FEED_DWELL_CONFIRMED_V7", vkFeedPosts = newly, feedActive = true))
        } else if (DwellRevalidationPolicy.shouldRetry(attempt, expectedKey, vkDetector.pendingFeedKey(), vkDetector.hasPendingFeedUncounted())) {
            // Same retry rule as confirmInstagram, applied to VK's pending key and state.
            scheduleVkConfirm(DwellRevalidationPolicy.RETRY_DELAY_MS, attempt + 1)
        } else {
            vkDetector.cancelPendingFeed()
        }
    }

    /**
     * One anchor per row holding a post header: the row's adapter index (or its slot after
     * fromIndex), the header's top and bottom and a key hashed from the header's texts.
     */
    private fun vkAnchors(feed: AccessibilityNodeInfo, fromIndex: Int): List<VkExperimentalDetector.FeedAnchor> {
        val anchors = mutableListOf<VkExperimentalDetector.FeedAnchor>()
        for (slot in 0 until feed.childCount) {
            val row = feed.getChild(slot) ?: continue
            val header = findById(row, VK_POST_HEADER_ID) ?: continue
            val rowBounds = boundsOf(row)
            val headerBounds = boundsOf(header)
            // Example: with no collection info, fromIndex 12 and slot 2 give 14; with fromIndex -1
            // they give 2.
            val rowIndex = row.collectionItemInfo?.rowIndex ?: if (fromIndex >= 0) fromIndex + slot else slot
            val texts = mutableListOf<String>()
            collectTexts(header, 0, texts)
            // The same header texts always give the same key. Example: a hashCode of -1 becomes
            // 4294967295 as a UInt, written "vk:ffffffff". No texts give an empty key, which
            // onVkFeed does not count as coming from a real post.
            val key = if (texts.isEmpty()) "" else "vk:" + texts.joinToString("|").hashCode().toUInt().toString(16)
            anchors += VkExperimentalDetector.FeedAnchor(rowIndex, headerBounds.top, headerBounds.bottom, key, rowBounds.top, rowBounds.bottom)
        }
        return anchors
    }

    private fun collectTexts(node: AccessibilityNodeInfo, depth: Int, out: MutableList<String>) {
        // Reads the header and up to four levels under it; deeper nodes are skipped.
        if (depth > 4) return
        // Pre-order, with text before content description, so the key depends on child order as
        // well as on the words.
        node.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let(out::add)
        node.contentDescription?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let(out::add)
        for (i in 0 until node.childCount) node.getChild(i)?.let { collectTexts(it, depth + 1, out) }
    }

    // ---- shared ----

    private fun probeSample(pkg: String, feed: AccessibilityNodeInfo) = ScrollSample(
        packageName = pkg,
        eventTimeMs = SystemClock.uptimeMillis(),
        deltaY = 0,
        className = feed.className?.toString().orEmpty(),
        sourceViewId = feed.viewIdResourceName.orEmpty()
    )

    /** The feed list in the window now, or the last one seen refreshed when no window is known. */
    private fun currentFeed(listId: String, last: AccessibilityNodeInfo?): AccessibilityNodeInfo? {
        val root = rootInActiveWindow
        // With an active window, only that window is searched and null means the list is gone. The
        // stored node is refreshed and used only when no window is known.
        return if (root != null) findById(root, listId) else last?.also { it.refresh() }
    }

    private fun cancelPendingDwell() {
        // Both steps are needed: removing the Runnables stops the checks, and cancelling in the
        // detectors drops the posts those checks would have confirmed.
        instagramConfirm?.let(handler::removeCallbacks)
        vkConfirm?.let(handler::removeCallbacks)
        feedDetector.cancelPending()
        vkDetector.cancelPendingFeed()
    }

    private fun resetDetectors() {
        // Pending checks are cancelled first, so none runs against detectors being reset.
        cancelPendingDwell()
        reelDetector.reset()
        feedDetector.reset()
        feedSeedGate.reset()
        vkDetector.reset()
        vkRouteGate.reset()
        vkSeedGate.reset()
        tiktokDetector.reset()
        // Restores the sentinel, so the feed cooldown is off after a reset.
        lastReelsMoveMs = Long.MIN_VALUE / 4L
    }

    private fun publish(pkg: String, step: Step) {
        // ReelDetector's snapshot supplies the reel fields and the other counts are overwritten
        // from their detectors. feedActive comes from this step alone, so any non-feed sample sets
        // it false.
        val snapshot = reelDetector.current().copy(
            feedPostCount = feedDetector.currentCount(),
            vkFeedPostCount = vkDetector.currentFeed(),
            vkClipCount = vkDetector.currentClips(),
            tiktokDiagnosticCount = tiktokDetector.currentCount(),
            feedActive = step.feedActive,
            lastDecision = step.reason,
            lastPackage = pkg
        )
        AppState.setSnapshot(this, snapshot, summary(pkg, step, snapshot))
        appendEventLog(pkg, step, snapshot)
        // Ignored and zero-count samples stop here, so the event bridge, sync and reminders react
        // only to new counts.
        if (step.total > 0) onCounted(snapshot)
    }

    private fun onCounted(snapshot: DetectorSnapshot) {
        DetectorEventBridge.captureAcceptedCounterDeltas(this, AppState.get(this).dayKey, snapshot)
        SyncCoordinator.kick(this)
        // Only short-form counts are summed here (reels, VK clips and TikTok); feed posts are left
        // out.
        InterventionEngine.trackCount(this, snapshot.reelCount + snapshot.vkClipCount + snapshot.tiktokDiagnosticCount)
        val decision = InterventionEngine.evaluateSession(this, snapshot)
        if (InterventionEngine.shouldShowAgain(this, decision)) {
            InterventionEngine.markShown(this, decision)
            // Started from a service context, so FLAG_ACTIVITY_NEW_TASK is required. The extra
            // makes MainActivity build the reminder layout.
            startActivity(
                Intent(this, MainActivity::class.java)
                    .putExtra(MainActivity.EXTRA_REMINDER_COUNT, decision.current)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    private fun summary(pkg: String, step: Step, s: DetectorSnapshot): String {
        // Any package other than Instagram or VK is labelled TikTok; onScroll lets only monitored
        // packages through.
        val app = when (pkg) {
            INSTAGRAM_PACKAGE -> "Instagram"
            VK_PACKAGE -> "VK"
            else -> "TikTok"
        }
        val counted = if (step.total > 0) "засчитано +${step.total}" else "без засчёта"
        return "$app · $counted · ${step.reason} · Reels ${s.reelCount} · лента ${s.feedPostCount} · " +
            "VK ${s.vkFeedPostCount}/${s.vkClipCount} · TikTok ${s.tiktokDiagnosticCount}"
    }

    /**
     * mkdirs runs on each call; it creates the folder when missing and does nothing when it
     * exists.
     */
    private fun logsDir() = File(filesDir, "logs").apply { mkdirs() }

    /**
     * A new formatter is created per call because SimpleDateFormat instances are not thread-safe
     * to share. It writes local time with milliseconds and a numeric zone offset.
     */
    private fun loggedAt() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(Date())

    /** One line per sample, read back by ScrollSessionRepository. */
    private fun appendEventLog(pkg: String, step: Step, s: DetectorSnapshot) {
        val line = JSONObject()
            .put("loggedAt", loggedAt())
            .put("package", pkg)
            .put("reason", step.reason)
            .put("newlyCountedReels", step.reels)
            .put("newlyCountedFeedPosts", step.feedPosts)
            .put("newlyCountedVkFeedPosts", step.vkFeedPosts)
            .put("newlyCountedVkClips", step.vkClips)
            .put("newlyCountedTikTokCandidate", step.tiktok)
            .put("reelCount", s.reelCount)
            .put("feedPostCount", s.feedPostCount)
            .put("vkFeedPostCount", s.vkFeedPostCount)
            .put("vkClipCount", s.vkClipCount)
            .put("tiktokDiagnosticCount", s.tiktokDiagnosticCount)
        // appendText opens, writes and closes the file for each sample, on the thread that
        // delivered the event.
        File(logsDir(), EVENT_LOG).appendText(line.toString() + "\n")
    }

    /** For internal tools: the structure of a feed in which no post header was found. */
    private fun captureFeedStructure(pkg: String, reason: String, feed: AccessibilityNodeInfo) {
        // Compiled-in flag: builds without internal tools write nothing here, and a null capture
        // also writes no line.
        if (!BuildConfig.TM_INTERNAL_TOOLS_ENABLED) return
        val capture = FeedDiagnosticCapture.capture(feed) ?: return
        val line = JSONObject()
            .put("loggedAt", loggedAt())
            .put("package", pkg)
            .put("reason", reason)
            .put("capture", capture)
        File(logsDir(), FEED_STRUCTURE_LOG).appendText(line.toString() + "\n")
    }

    private fun boundsOf(node: AccessibilityNodeInfo) = Rect().also(node::getBoundsInScreen)

    /**
     * Depth-first and pre-order: the root itself may match, the first match in child order wins,
     * and a miss walks the whole subtree.
     */
    private fun findById(root: AccessibilityNodeInfo, viewId: String): AccessibilityNodeInfo? {
        if (root.viewIdResourceName == viewId) return root
        for (i in 0 until root.childCount) {
            val found = root.getChild(i)?.let { findById(it, viewId) }
            if (found != null) return found
        }
        return null
    }
}
