/*
 * Exercises the dialog mini games opened by AlternativeGames on a bare Activity, reading every
 * result back from the latest dialog's view tree. Moves are made with cell clicks, typed words and
 * synthetic swipes. Timed phases such as pattern display, card flip-back, snake ticks and round
 * changes are passed by idling the main looper for fixed durations, so these waits are tied to the
 * games' timings. Lit cells are recognised by their GradientDrawable fill, and the snake is
 * located by drawing it onto a shadow Canvas and reading the recorded shapes. One test replaces
 * the system spell checker with a shadow that captures the session listener, so the test itself
 * decides each dictionary answer.
 */
package ru.cyrivo.app.ui

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.textservice.SpellCheckerSession
import android.view.textservice.SuggestionsInfo
import android.view.textservice.TextServicesManager
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import ru.cyrivo.app.TestSupport

@RunWith(RobolectricTestRunner::class)
class AlternativeGamesTest {
    /**
     * Fill colour a grid cell has while highlighted; isLit compares against it.
     */
    private val lit = Color.rgb(92, 139, 255)
    /**
     * Paint colour of the snake head's rounded square; drawn() picks the head by it.
     */
    private val head = Color.rgb(244, 246, 248)
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        TestSupport.resetApp()
        // A plain Activity is enough because each game shows its own dialog on top of it.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Advances the looper clock by ms, running every task that falls due. show() only runs tasks
     * already due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun show(game: (Activity) -> Unit) { game(activity); shadowOf(Looper.getMainLooper()).idle() }
    private fun views(): List<View> {
        val out = mutableListOf<View>()
        fun walk(v: View) { out += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        // Only the most recently shown dialog is searched.
        walk(ShadowDialog.getLatestDialog().window!!.decorView)
        return out
    }
    private fun has(s: String) = views().any { it is TextView && s in it.text.toString() }
    /**
     * Needs an exact text match and throws if no such view exists.
     */
    private fun tap(s: String) = views().first { it is TextView && it.text.toString() == s }.performClick()
    /**
     * Requires exactly one GridLayout and treats each of its children as a TextView cell.
     */
    private fun cells() = views().filterIsInstance<GridLayout>().single().let { g -> (0 until g.childCount).map { g.getChildAt(it) as TextView } }
    /**
     * A null fill colour counts as not lit.
     */
    private fun isLit(v: View) = (v.background as GradientDrawable).color?.defaultColor == lit
    /**
     * Types into the single input field, then presses the check button.
     */
    private fun submit(word: String) { views().filterIsInstance<EditText>().single().setText(word); tap("Проверить") }

    @Test
    fun memoryGridCountsWrongCellAndRaisesLevelForWholePattern() {
        show(AlternativeGames::showMemoryGrid)
        val shown = cells().filter(::isLit)
        // Level 1 lights three cells.
        assertEquals(3, shown.size)
        // After 1 400 ms the pattern is hidden and input is expected.
        idle(1400)
        assertTrue(has("Повтори узор") && cells().none(::isLit))
        // A cell outside the pattern counts one error; the level stays 1 and a pattern is shown
        // again.
        cells().first { it !in shown }.performClick()
        idle(700)
        assertTrue(has("Уровень 1 · запомни 3 клеток") && has("ошибок: 1"))
        // The replayed pattern may differ, so it is captured afresh.
        val again = cells().filter(::isLit)
        idle(1400)
        again.forEach { it.performClick() }
        idle(600)
        assertTrue(has("Уровень 2 · запомни"))
    }

    @Test
    fun pairsRefusesSameCardAsItsOwnPairAndWinsLevel() {
        show(AlternativeGames::showPairs)
        val cards = cells()
        assertEquals(16, cards.size)
        // Tapping the same card twice is neither a pair nor a move.
        cards[0].performClick()
        cards[0].performClick()
        assertTrue(has("Пар 0/8 · ходов 0"))
        // Turn every card once (card 0 is already up), then pair the faces remembered.
        val faces = Array(16) { "" }
        // Turns pairs (0,1), (2,3) … and records both faces. The 720 ms wait lets unmatched cards
        // turn back; a lucky match stays up.
        for (i in 0 until 16 step 2) {
            if (i > 0) cards[i].performClick()
            cards[i + 1].performClick()
            faces[i] = cards[i].text.toString()
            faces[i + 1] = cards[i + 1].text.toString()
            idle(720)
        }
        // Each face occurs on exactly two cards. Pairs whose first card still shows text were
        // already matched and are skipped.
        faces.indices.groupBy { faces[it] }.values.forEach { (a, b) ->
            if (cards[a].text.isEmpty()) { cards[a].performClick(); cards[b].performClick() }
        }
        idle(500)
        assertTrue(has("Уровень 1 пройден"))
        // Wait for the next level to start after the win message.
        idle(1400)
        assertTrue(has("Уровень 2 · найди 8 пар"))
    }

    private fun snakeBoard() = views().single { it.javaClass.simpleName == "SnakeView" }
    /**
     * Down at (100,100), up 60 px per unit away; (0,0) yields a plain tap.
     */
    private fun swipe(board: View, dx: Int, dy: Int) {
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100f + dx * 60, 100f + dy * 60, 0))
    }
    /** The head's square and the food's centre, as the board draws them. */
    private fun drawn(board: View): Pair<android.graphics.RectF, Pair<Float, Float>> {
        val canvas = Canvas()
        board.draw(canvas)
        val s = shadowOf(canvas)
        // Exactly one rounded square uses the head colour. The food is the first circle drawn.
        val rect = (0 until s.roundRectPaintHistoryCount).map { s.getDrawnRoundRect(it) }.single { it.paint.color == head }.rect
        return rect to s.getDrawnCircle(0).let { it.centerX to it.centerY }
    }

    @Test
    fun snakeRefusesReversalAndEatsFoodSteeredBySwipes() {
        show(AlternativeGames::showSnake)
        val board = snakeBoard()
        val startX = drawn(board).first.centerX()
        // The snake starts heading right, so a left swipe would reverse it. After one 210 ms tick
        // the head has moved further right and the attempt is still running.
        swipe(board, -1, 0)
        idle(210)
        assertTrue(drawn(board).first.centerX() > startX && !has("Попытка окончена"))
        var heading = 1 to 0
        // Steers for at most 60 ticks until the first food is eaten.
        for (i in 0 until 60) {
            if (has("еда 1/5")) break
            val (h, food) = drawn(board)
            val away = h.width() / 2
            // Picks the first non-reversing direction that points toward food more than half a
            // cell away. Example: head x 100, food x 300, width 40 gives 1 × 200 > 20, so it goes
            // right. If none fits, it turns perpendicular.
            heading = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1).filter { it != -heading.first to -heading.second }
                .firstOrNull { (x, y) -> x * (food.first - h.centerX()) > away || y * (food.second - h.centerY()) > away }
                ?: if (heading.first == 0) 1 to 0 else 0 to 1
            swipe(board, heading.first, heading.second)
            idle(210)
        }
        assertTrue(has("Уровень 1 · еда 1/5 · счёт 1"))
    }

    @Test
    fun snakeEndsAttemptAtWallAndTapStartsAgain() {
        show(AlternativeGames::showSnake)
        // Without a swipe the snake keeps its heading and meets the wall within twelve ticks.
        idle(210L * 12)
        assertTrue(has("Попытка окончена"))
        // A tap restarts at once with level 1 and zero food and score.
        swipe(snakeBoard(), 0, 0)
        assertTrue(has("Уровень 1 · еда 0/5 · счёт 0"))
        // One tick later the new attempt is still alive.
        idle(210)
        assertTrue(!has("Попытка окончена"))
    }

    @Test
    fun wordsBuiltFromLetterCellsCountOnceAndRoundTargetMovesOn() {
        show(AlternativeGames::showWords)
        "КОТ".forEach { ch -> cells().first { it.text == ch.toString() }.performClick() }
        tap("Проверить")
        assertTrue(has("«кот» засчитано"))
        // Case is ignored, so «Кот» repeats «кот» and counts as an error.
        submit("Кот")
        assertTrue(has("«кот» уже есть") && has("Найдено 1/5 · ошибок 1"))
        // «оса» is not in the round's list: the validator's bundled words accept it.
        listOf("ток", "том", "мак", "оса").forEach(::submit)
        assertTrue(has("Раунд 1 пройден!"))
        idle(1500)
        assertTrue(has("из букв: КАРТИНА") && has("Найдено 0/5 · ошибок 0"))
        // The visible letter cells spell the new round's word in order.
        assertEquals("КАРТИНА", cells().filter { it.visibility == View.VISIBLE }.joinToString("") { it.text })
    }

    /** The system spell checker, on; the test answers each request as its session would. */
    @Implements(TextServicesManager::class)
    class SystemSpellChecker {
        /**
         * Listener handed to the last session request, so answer() can reply through it.
         */
        companion object { var listener: SpellCheckerSession.SpellCheckerSessionListener? = null }
        @Implementation fun isSpellCheckerEnabled() = true
        /**
         * Returns no session object; the test answers each lookup through the captured listener
         * instead.
         */
        @Implementation fun newSpellCheckerSession(extras: Bundle?, locale: Locale?, listener: SpellCheckerSession.SpellCheckerSessionListener, referToSettings: Boolean): SpellCheckerSession? {
            Companion.listener = listener
            return null
        }
    }

    /**
     * Builds one result whose sequence number identifies the request. It carries the in-dictionary
     * flag or no flags at all.
     */
    private fun answer(request: Int, inDictionary: Boolean) = SystemSpellChecker.listener!!.onGetSuggestions(arrayOf(
        SuggestionsInfo(if (inDictionary) SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY else 0, arrayOf(), 0, request)))

    @Test
    @Config(shadows = [SystemSpellChecker::class])
    fun wordsRefuseEmptyUnbuildableAndUnknownWordsWithReasons() {
        show(AlternativeGames::showWords)
        // The empty word, «дом» and «кат» account for the three errors.
        submit("")
        assertTrue(has("Сначала собери слово"))
        submit("дом")
        assertTrue(has("«дом» не собрать из букв САМОКАТ"))
        submit("кат")
        // «кат» can be built from the letters, so it goes to the spell checker as request 1.
        answer(1, inDictionary = false)
        assertTrue(has("«кат» нет в словаре") && has("Найдено 0/5 · ошибок 3"))
        // The answer to «кома», which «смак» replaced, is not taken as the verdict on «смак».
        submit("кома")
        // «кома» is request 2 and «смак» request 3. Only request 3's answer decides «смак», and it
        // adds no error.
        submit("смак")
        answer(2, inDictionary = false)
        answer(3, inDictionary = true)
        assertTrue(has("«смак» засчитано") && has("Найдено 1/5 · ошибок 3"))
    }

    @Test
    fun sequenceCountsWrongTapAndRaisesLevelForWholeSequence() {
        show(AlternativeGames::showSequence)
        // Polls every 50 ms for up to 200 steps and records each newly lit cell until the repeat
        // prompt appears.
        fun watch(): List<TextView> {
            val seen = mutableListOf<TextView>()
            for (i in 0 until 200) {
                if (has("Повтори последовательность")) break
                idle(50)
                cells().firstOrNull(::isLit)?.let { if (seen.lastOrNull() !== it) seen += it }
            }
            return seen
        }
        val first = watch()
        assertEquals(3, first.size)
        // Any cell other than the first shown is wrong.
        cells().first { it !== first[0] }.performClick()
        assertTrue(has("Не та клетка"))
        // After 800 ms the sequence plays again and is recorded anew.
        idle(800)
        val order = watch()
        assertTrue(has("ошибок 1"))
        order.forEach { it.performClick() }
        // Repeating the whole sequence raises the level; level 2 shows 4 cells.
        assertTrue(has("Последовательность повторена · уровень 2"))
        idle(800)
        assertTrue(has("Уровень 2 · смотри: 4 клеток"))
    }
}
