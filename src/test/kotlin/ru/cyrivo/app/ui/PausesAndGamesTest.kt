/*
 * Opens each pause exercise and game from MainActivity's menu, lets one step or move happen, and
 * checks the status text its dialog shows. The Choreographer is paused, and playUntil advances the
 * looper together with real sleeps, because the games and the breathing pause time frames by the
 * wall clock. Views are found by text prefix or class simple name, and touches are dispatched with
 * the current uptime. Each screen is closed before the next one opens, so getLatestDialog returns
 * the new dialog.
 */
package ru.cyrivo.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import ru.cyrivo.app.MainActivity
import ru.cyrivo.app.TestSupport
import ru.cyrivo.app.ScreenViews.idle
import ru.cyrivo.app.ScreenViews.tap
import ru.cyrivo.app.ScreenViews.texts
import ru.cyrivo.app.ScreenViews.views

/** Each pause and game opened from MainActivity's menu, then one step or move seen on screen. */
@RunWith(RobolectricTestRunner::class)
class PausesAndGamesTest {
    /**
     * The activity's root view, where menu items are tapped and the fact is read.
     */
    private lateinit var menu: View

    @Before fun reset() {
        TestSupport.resetApp()
        // Frames then wait for the clock instead of advancing it, so the flight's endless frame
        // loop runs only as far as later() moves time.
        ShadowChoreographer.setPaused(true)
        menu = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
    }

    /**
     * Gives the dialog 50 ms to appear, then returns its root view.
     */
    private fun open(item: String): View { menu.tap(item); later(50); return ShadowDialog.getLatestDialog().window!!.decorView }
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * First TextView whose text starts with the prefix; throws if none matches.
     */
    private fun View.line(prefix: String) = views().filterIsInstance<TextView>().first { it.text.startsWith(prefix) }
    private fun View.game(name: String) = views().first { it.javaClass.simpleName == name }
    private fun View.touch(action: Int, x: Float, y: Float) =
        dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
    private fun View.tapAt(x: Float, y: Float) { touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y) }
    /**
     * The games and the breathing pause time their frames with the wall clock, which Robolectric
     * leaves running, so each step lets real time pass beside the looper's (bounded, not fixed).
     */
    private fun playUntil(stepMs: Long = 16, frame: () -> Unit = {}, done: () -> Boolean) {
        // Stops early once done() holds, else runs 6 000 / stepMs steps: 24 at 250 ms, 375 at 16
        // ms.
        repeat((6_000 / stepMs).toInt()) { if (done()) return; Thread.sleep(stepMs); later(stepMs); frame() }
    }
    private fun View.close() { tap("✕ Закрыть"); idle() }

    @Test fun pauseExercisesCountDownAndAFactShows() {
        // Each entry gives a menu item, its starting time and the pattern expected after a tick.
        // Breathing accepts any 0:5x.
        listOf(
            Triple("Дыхание · 60 секунд", "1:00", Regex("0:5\\d")),
            Triple("Отдых для глаз", "0:20", Regex("0:19")),
            Triple("Минута тишины", "1:00", Regex("0:59")),
            Triple("Массаж ладони", "0:20", Regex("0:19")),
        ).forEach { (item, start, step) ->
            val screen = open(item)
            assertTrue(item, screen.texts().lines().contains(start))
            playUntil(250) { screen.texts().lines().any { it.matches(step) } }
            assertTrue(item, screen.texts().lines().any { it.matches(step) })
            screen.close()
        }
        // The fact shows in the activity itself, so its source line is read from the menu view.
        menu.tap("Факт для паузы")
        assertTrue(menu.texts().contains("Источник: "))
    }

    @Test fun arcadeGamesTakeAMove() {
        var screen = open("Сапёр")
        val mines = screen.game("MinesweeperView")
        // A tap at the centre opens at least one cell and places no flag.
        mines.tapAt(mines.width / 2f, mines.height / 2f)
        assertTrue(screen.line("Средне · ").text.matches(Regex("Средне · открыто [1-9]\\d* · флагов 0/30")))
        screen.close()

        screen = open("Пасьянс")
        val cards = screen.game("SolitaireView")
        val gap = 5 * cards.resources.displayMetrics.density
        // Seven card columns share the width left after eight 5 dp gaps. Example: 1 000 px at
        // density 1 gives cards about 137 px wide, touched at (73.6, 106).
        val cardW = (cards.width - gap * 8) / 7f
        cards.touch(MotionEvent.ACTION_UP, gap + cardW / 2, gap * 2 + cardW * 0.7f)
        // A release on the deck drops its count to 23.
        assertEquals("В колоде 23 карт", screen.line("В колоде").text)
        screen.close()

        screen = open("Полёт")
        val flight = screen.game("FlightView")
        assertEquals("Счёт 0", screen.line("Счёт").text)
        // A touch down starts the flight; the score line then either asks for a tap after a crash
        // or shows 1.
        flight.touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        playUntil { screen.line("Счёт").text != "Счёт 0" }
        assertTrue(screen.line("Счёт").text.matches(Regex("Счёт 0 · тапни.*|Счёт 1")))
        screen.close()
    }

    @Test fun mindfulMathAndBlocksTakeAMove() {
        var screen = open("Судоку")
        // Fills the first editable cell with 5 before checking.
        screen.views().filterIsInstance<EditText>().first { it.isEnabled }.setText("5")
        screen.tap("Проверить")
        assertTrue(screen.line("Осталось").text.startsWith("Осталось пустых клеток: 45"))
        screen.close()

        // Nothing draws a window in Robolectric, so the orbit's frames are drawn here.
        screen = open("Орбита")
        val orbit = screen.game("OrbitView")
        // A press at 45% of the width, near the top.
        orbit.touch(MotionEvent.ACTION_DOWN, orbit.width * 0.45f, 10f)
        // Off-screen canvas the size of the view, drawn into on every step.
        val canvas = Canvas(Bitmap.createBitmap(orbit.width, orbit.height, Bitmap.Config.ARGB_8888))
        playUntil(frame = { orbit.draw(canvas) }) { screen.line("Высота").text.startsWith("Высота 1 ") }
        assertTrue(screen.line("Высота").text.startsWith("Высота 1 "))
        screen.close()

        screen = open("Умный счёт")
        // Checking with no answer asks for a number and leaves both counters at zero.
        screen.tap("Проверить")
        assertTrue(screen.texts().contains("Введи число."))
        assertEquals("Решено: 0 · серия: 0", screen.line("Решено").text)
        screen.close()

        screen = open("Блоки")
        assertEquals("Счёт 0 · линии 0 · уровень 1", screen.line("Счёт").text)
        val blocks = screen.game("FallingBlocksView")
        // A drag from the top edge to the middle drops the piece, scoring points without clearing
        // a line.
        blocks.touch(MotionEvent.ACTION_DOWN, blocks.width / 2f, 5f)
        blocks.touch(MotionEvent.ACTION_UP, blocks.width / 2f, blocks.height / 2f)
        assertTrue(screen.line("Счёт").text.matches(Regex("Счёт [1-9]\\d* · линии 0 · уровень 1")))
        screen.close()
    }
}
