package ru.cyrivo.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.cyrivo.app.core.DetectorSnapshot
import ru.cyrivo.app.data.TmLocalDatabase
import ru.cyrivo.app.product.MoneyModel
import ru.cyrivo.app.storage.AppState
import ru.cyrivo.app.ScreenViews.idle
import ru.cyrivo.app.ScreenViews.tap
import ru.cyrivo.app.ScreenViews.texts
import ru.cyrivo.app.ScreenViews.views
import ru.cyrivo.app.storage.DailyStatsStore

/** Reading and clicking a screen built in code, shared with ui.PausesAndGamesTest. */
object ScreenViews {
    /**
     * Depth-first walk: each group comes before its children, so matches follow on-screen tree
     * order.
     */
    fun View.views(): List<View> = if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).views() } else listOf(this)
    /**
     * Only shown TextViews count, so text in a hidden branch never satisfies a `contains` check.
     */
    fun View.texts(): String = views().filterIsInstance<TextView>().filter { it.isShown }.joinToString("\n") { it.text }
    /**
     * Fails with NoSuchElementException if no TextView has exactly this text, and fails the assert
     * if the view has no click listener.
     */
    fun View.tap(text: String) = assertTrue(text, views().filterIsInstance<TextView>().first { it.text == text }.performClick())
    /**
     * Robolectric's main looper is paused, so posted UI work runs only when this drains it.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before fun reset() = TestSupport.resetApp()

    /**
     * setup() drives the activity through create, start and resume.
     */
    private fun screen(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test fun dashboardShowsTodayAndMoneyFromStateChangedOnAnotherThread() {
        // 120_000 ms is shown as "2 мин 0 с" in the history line asserted below.
        DailyStatsStore.upsert(context, DailyStatsStore.Day("2024-01-02", 7, 1, 0, 0, 0, 120_000))
        val now = System.currentTimeMillis()
        val stamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        // Two log lines, one minute apart. One adds 2 Reels and the other adds 1 VK clip.
        File(context.filesDir, "logs").apply { mkdirs() }.resolve("cyrivo-events.jsonl").writeText(
            """{"loggedAt":"${stamp.format(Date(now - 60_000))}","newlyCountedReels":2}""" + "\n" +
                """{"loggedAt":"${stamp.format(Date(now))}","newlyCountedVkClips":1}""" + "\n")
        val controller = screen()
        val root = controller.get().window.decorView
        // The service and sync change AppState off the main thread; the screen must redraw on it.
        Thread {
            // Foreground since six minutes ago gives "Время в ленте: 6 мин".
            AppState.setMonitoredForeground(context, true, now - 360_000)
            // 25 Reels + 3 clips = 28 shorts, plus 5 posts = 33 views. 28 shorts against a free
            // limit of 20 leaves 8 paid, and 28 of the reminder's 30.
            AppState.setSnapshot(context, DetectorSnapshot(reelCount = 25, feedPostCount = 5, vkClipCount = 3), "Reels: +1")
        }.apply { start(); join() }
        // The change must reach the screen only through the main looper, never directly from the
        // worker thread.
        assertFalse("drawn off the main thread", root.texts().contains("Reels Instagram: 25"))
        idle()
        val text = root.texts()
        listOf("Сервис подсчёта не подключён", "Reels Instagram: 25", "Посты Instagram: 5", "Клипы VK: 3", "Reels: +1",
            "Время в ленте: 6 мин", "5 минут", "Сессий: 1 · максимум 3", "Сегодня: коротких 28 · постов 5",
            "2024-01-02: коротких 7 · постов 1 · 2 мин 0 с", "Просмотров: 33",
            "Бесплатно сегодня: 20 из 20 · платных коротких: 8", "До напоминания: 28 из 30 коротких"
        ).forEach { assertTrue("$it in\n$text", text.contains(it)) }
        // Runs the activity down to destroy so the listener check below sees it fully stopped.
        controller.pause().stop().destroy()
        // `listeners` is private and static, so it is read by reflection with a null receiver.
        val listeners = AppState::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(null) as Collection<*>
        assertTrue("unsubscribed when stopped", listeners.isEmpty())
    }

    private fun settingDialog(root: View, setting: String): AlertDialog {
        root.tap(setting)
        idle()
        // Returns the newest dialog, so a dialog left open by an earlier step would be picked up
        // instead.
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun AlertDialog.answer(text: String) {
        // single() fails unless the dialog holds exactly one EditText.
        window!!.decorView.views().filterIsInstance<EditText>().single().setText(text)
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test fun settingDialogRefusesEmptyValueAndTakesANumber() {
        val root = screen().get().window.decorView
        // The default limit is 500,00 ₽, which is 50_000 kopecks.
        val dialog = settingDialog(root, "Лимит денег: 500,00 ₽")
        // A blank answer keeps the dialog open and leaves the stored limit untouched.
        dialog.answer(" ")
        assertTrue(dialog.isShowing)
        assertTrue(dialog.window!!.decorView.texts().contains("Пустое значение не сохранено"))
        assertEquals(50_000L, MoneyModel.limitKopecks(context))
        // The entry is in roubles: 300 becomes 30_000 kopecks.
        dialog.answer("300")
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(30_000L, MoneyModel.limitKopecks(context))
        assertTrue(root.texts().contains("Лимит денег: 300,00 ₽"))

        val timeDialog = settingDialog(root, "Начало контроля: 09:00")
        // Out-of-range hour and minute are refused. The start stays at 9 * 60 = 540 minutes.
        timeDialog.answer("25:99")
        assertTrue(timeDialog.window!!.decorView.texts().contains("Нужно время ЧЧ:ММ"))
        assertEquals(9 * 60, AppState.get(context).scheduleStartMinutes)
        // A one-digit hour is accepted and shown zero-padded as 07:30.
        timeDialog.answer("7:30")
        idle()
        assertTrue(root.texts().contains("Начало контроля: 07:30"))
    }

    @Test fun pauseGateRefusesWrongAnswerAndPauseIsCleared() {
        val root = screen().get().window.decorView
        root.tap("30 мин")
        idle()
        val gate = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Остановить счётчик на 30 мин", shadowOf(gate).title)
        // A wrong answer leaves the gate open and pausedUntilEpochMs at 0.
        gate.window!!.decorView.views().filterIsInstance<EditText>().single().setText("нет")
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(gate.isShowing)
        assertTrue(gate.window!!.decorView.texts().contains("Неверно"))
        assertEquals(0L, AppState.get(context).pausedUntilEpochMs)
        // Closed here so it can't be taken for a later dialog.
        gate.dismiss()

        // Sets the pause directly, without going through the gate, to test the banner and the
        // clear button.
        AppState.pauseFor(context, 30, "Осознанная пауза")
        idle()
        assertTrue(root.texts(), root.texts().contains("ПАУЗА · Осознанная пауза"))
        root.tap("Снять паузу")
        idle()
        assertEquals(0L, AppState.get(context).pausedUntilEpochMs)
        assertFalse(root.texts().contains("ПАУЗА ·"))
    }

    @Test fun toolsResetTodaySyncNowAndExportDiagnostics() {
        // A nonzero count gives "Сбросить сегодня" something visible to clear.
        AppState.setSnapshot(context, DetectorSnapshot(reelCount = 4), "")
        val root = screen().get().window.decorView
        root.tap("Сбросить сегодня")
        idle()
        assertEquals(0, AppState.get(context).snapshot.reelCount)
        assertTrue(root.texts().contains("Reels Instagram: 0"))

        // The resume kick has just run, so only a forced kick passes the 30 s throttle.
        TestSupport.drainSync()
        // Blanked so the forced sync's sign-in can be seen in the stored auth state.
        TmLocalDatabase.get(context).putMeta("auth_state", "")
        root.tap("Синхронизировать сейчас")
        TestSupport.drainSync()
        assertTrue(TmLocalDatabase.get(context).getMeta("auth_state")!!.isNotEmpty())

        root.tap("Экспорт диагностики")
        idle()
        // The dialog's message carries the exported file's path.
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        val file = File(context.filesDir, "logs/tm_diagnostics.txt")
        assertTrue(message, message.contains(file.absolutePath) && message.contains("TM DIAGNOSTICS") && file.exists())
    }

    @Test fun reminderScreenFromTheServiceIntent() {
        // A reminder count in the intent opens the reminder screen instead of the dashboard.
        val intent = Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_REMINDER_COUNT, 42)
        val activity = screen(intent).get()
        val root = activity.window.decorView
        val text = root.texts()
        listOf("42 коротких видео подряд", "Дыхание · 60 секунд", "Факт для паузы", "Сапёр").forEach { assertTrue(it, text.contains(it)) }
        root.tap("Закрыть")
        assertTrue(activity.isFinishing)
    }
}
