/*
 * Builds five full-screen games from plain views: a pattern-memory grid, matching pairs, snake,
 * word building and sequence repetition. Each show function creates its screen and keeps the
 * game's mutable state in Ref holders and collections. Its listeners, delayed runnables and round
 * functions all read and write that same state. Rounds advance through a main-looper Handler: an
 * answer first closes input, then the next round or level is posted after a short pause.
 * GameProgression turns the level number into board size and timings, and the snake runs its own
 * tick loop inside a custom view.
 */
package ru.cyrivo.app.ui

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.min
import ru.cyrivo.app.games.GameProgression
import ru.cyrivo.app.games.RussianWordRounds

/** Игры на внимание и память: узор, пары, змейка, слова, последовательность. */
// The member parameter lists are the ones the games' click, step and action classes call, so some go unused.
@Suppress("UNUSED_PARAMETER")
object AlternativeGames {
    /**
     * Shared palette: BG fills the screen, ELEVATED fills idle cells outlined in STROKE, SURFACE
     * fills turned cards and the snake board, and BLUE, TEAL and RED mark shown, correct and wrong
     * cells.
     */
    private val BG = Color.rgb(11, 15, 20)
    private val SURFACE = Color.rgb(18, 24, 33)
    private val ELEVATED = Color.rgb(24, 32, 42)
    private val STROKE = Color.rgb(52, 66, 82)
    private val WHITE = Color.rgb(244, 246, 248)
    val MUTED = Color.rgb(139, 150, 165)
    private val BLUE = Color.rgb(92, 139, 255)
    private val TEAL = Color.rgb(49, 195, 179)
    val RED = Color.rgb(217, 101, 101)

    fun showMemoryGrid(activity: Activity) {
        val (root, status, detail, grid) = gridScreen(activity, "ПАМЯТЬ")
        val level = Ref.IntRef().apply { element = 1 }
        val cells = Ref.ObjectRef<List<TextView>>().apply { element = emptyList() }
        val selected = LinkedHashSet<Int>()
        // acceptingInput starts false, so cardClick ignores every tap until a round opens input.
        val acceptingInput = Ref.BooleanRef()
        val pattern = Ref.ObjectRef<Set<Int>>().apply { element = emptySet() }
        val mistakes = Ref.IntRef()
        val handler = Handler(Looper.getMainLooper())
        // The holder is passed into the round object itself, so the round and the cell clicks can
        // restart it through the same reference.
        val startRound = Ref.ObjectRef<(() -> Unit)?>()
        startRound.element = MemoryGridRound(level, grid, cells, selected, acceptingInput, pattern, status, detail, mistakes, handler, activity, startRound)
        // Starting is left to FullScreenHost through the start action; the stop action gets the
        // handler on which every delayed round step in this game is posted.
        FullScreenHost.show(activity, root, "Память", MemoryGridStartAction(startRound), MemoryGridStopAction(handler))
    }

    /**
     * Replaces any previous cells with size × size new ones. GridLayout fills rows left to right,
     * so list index = row * size + column (size 4: index 6 is row 1, column 2). Each listener
     * receives the cells holder rather than the list, because the list is stored in it only after
     * every cell exists.
     */
    fun buildGrid(grid: GridLayout, cells: Ref.ObjectRef<List<TextView>>, activity: Activity, acceptingInput: Ref.BooleanRef, selected: LinkedHashSet<Int>, pattern: Ref.ObjectRef<Set<Int>>, status: TextView, level: Ref.IntRef, handler: Handler, mistakes: Ref.IntRef, startRound: Ref.ObjectRef<(() -> Unit)?>, size: Int) {
        grid.removeAllViews()
        grid.columnCount = size
        val side = cellSide(activity, size)
        cells.element = List(size * size) { index ->
            val cell = TextView(activity).apply { background = rounded(ELEVATED, STROKE, dp(activity, 10)); isClickable = true }
            cell.setOnClickListener(MemoryGridCellClick(acceptingInput, selected, index, cells, cell, mistakes, handler, level, pattern, activity, startRound))
            grid.addView(cell, cellParams(activity, side))
            cell
        }
    }

    /**
     * Reads the list currently in the holder, so index must fall inside the grid that buildGrid
     * built last.
     */
    fun paintCell(cells: Ref.ObjectRef<List<TextView>>, activity: Activity, index: Int, highlighted: Boolean) {
        cells.element[index].background = rounded(if (highlighted) BLUE else ELEVATED, STROKE, dp(activity, 10))
    }

    fun cardClick(acceptingInput: Ref.BooleanRef, selected: LinkedHashSet<Int>, cellIndex: Int, cells: Ref.ObjectRef<List<TextView>>, cell: TextView, mistakes: Ref.IntRef, handler: Handler, level: Ref.IntRef, pattern: Ref.ObjectRef<Set<Int>>, activity: Activity, startRound: Ref.ObjectRef<(() -> Unit)?>, view: View) {
        // Taps while the pattern is on screen, or on a cell already marked, are ignored.
        if (!acceptingInput.element || cellIndex in selected) return
        // pattern is the set of cell indices the round showed; tap order does not matter, only
        // membership.
        val target = pattern.element
        // startRound must already hold the round function; the cast throws if it is still null.
        val next = startRound.element as () -> Unit
        if (cellIndex !in target) {
            // A cell outside the pattern costs a mistake, and the round is played again on the
            // same level.
            acceptingInput.element = false
            mistakes.element += 1
            // The wrong cell turns red, without an outline, for the 700 ms before the next round
            // is posted.
            cell.background = rounded(RED, null, dp(activity, 10))
            handler.postDelayed({ next() }, 700L)
            return
        }
        selected.add(cellIndex)
        paintCell(cells, activity, cellIndex, highlighted = true)
        // Only pattern cells ever reach selected, so the round is won once it holds them all.
        // Example: pattern {2, 5, 9}, taps 5, 9, 2 win on the third tap.
        if (selected.containsAll(target)) {
            // Input closes at once, so taps during the 600 ms pause can neither add mistakes nor
            // raise the level again.
            acceptingInput.element = false
            level.element += 1
            handler.postDelayed({ next() }, 600L)
        }
    }

    fun showPairs(activity: Activity) {
        // startLevel draws each level's faces from these symbols, so pairCount can use at most
        // this many distinct faces.
        val symbols = listOf("🌙", "⭐", "🍀", "🔥", "🌊", "🍎", "🎈", "🐟", "🌵", "🎵", "⚓", "🍋", "🦋", "🌸", "❄", "☂", "🔔", "🐚")
        val (root, status, detail, grid) = gridScreen(activity, "ПАРЫ")
        val level = Ref.IntRef().apply { element = 1 }
        // Index of the card turned first in the current move, or -1 when no card is waiting for
        // its partner.
        val first = Ref.IntRef().apply { element = -1 }
        val locked = Ref.BooleanRef()
        val pairs = Ref.IntRef()
        val moves = Ref.IntRef()
        // moves counts only the current level; totalMoves adds in each finished level's moves in
        // completeLevel.
        val totalMoves = Ref.IntRef()
        val values = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
        val matched = Ref.ObjectRef<BooleanArray>().apply { element = BooleanArray(0) }
        val cards = Ref.ObjectRef<List<TextView>>().apply { element = emptyList() }
        val handler = Handler(Looper.getMainLooper())
        val start = PairsStartAction(level, grid, first, locked, pairs, moves, values, symbols, matched, cards, status, detail, activity, totalMoves, handler)
        FullScreenHost.show(activity, root, "Пары", start, PairsStopAction(handler))
    }

    fun startLevel(level: Ref.IntRef, grid: GridLayout, first: Ref.IntRef, locked: Ref.BooleanRef, pairs: Ref.IntRef, moves: Ref.IntRef, values: Ref.ObjectRef<List<String>>, symbols: List<String>, matched: Ref.ObjectRef<BooleanArray>, cards: Ref.ObjectRef<List<TextView>>, status: TextView, detail: TextView, activity: Activity, totalMoves: Ref.IntRef, handler: Handler) {
        val difficulty = GameProgression.pairs(level.element)
        val faces = symbols.shuffled().take(difficulty.pairCount)
        // Each chosen face appears exactly twice before the deck is shuffled, and values[i] is the
        // face of card i in row-major order. pairStep indexes values by cell, so rows × columns
        // may not exceed 2 × pairCount.
        values.element = (faces + faces).shuffled()
        matched.element = BooleanArray(difficulty.rows * difficulty.columns)
        first.element = -1
        pairs.element = 0
        moves.element = 0
        // locked closes the board once every pair is found, until the next level is dealt.
        locked.element = false
        // acceptingInput is false only while a mismatch is on show.
        val acceptingInput = Ref.BooleanRef().apply { element = true }
        // Second card of a mismatched move, kept until the delayed turn-back reads it.
        val second = Ref.IntRef().apply { element = -1 }
        // Built once per level and posted when the last pair is found, to move the game to the
        // next level.
        val reveal = PairsLevelComplete(status, level, grid, first, locked, pairs, moves, values, symbols, matched, cards, detail, activity, totalMoves, handler)
        grid.removeAllViews()
        grid.columnCount = difficulty.columns
        val side = cellSide(activity, difficulty.columns)
        val list = ArrayList<TextView>()
        // Cards are added row by row, which matches the row * columns + column index that pairStep
        // derives.
        for (row in 0 until difficulty.rows) for (column in 0 until difficulty.columns) {
            val card = TextView(activity).apply {
                textSize = 22f; gravity = Gravity.CENTER; isClickable = true
                background = rounded(ELEVATED, STROKE, dp(activity, 10))
            }
            val step = PairsCardTurn(row, column, acceptingInput, card, level, moves, difficulty, status, first, second, values, cards, matched, activity)
            card.setOnClickListener {
                // Once locked, taps do nothing during the 500 ms before reveal runs and until
                // startLevel deals new cards.
                if (locked.element) return@setOnClickListener
                step.run()
                // Pairs are recounted from the flags after every tap: each found pair sets two
                // flags, so 6 true flags give 3 pairs.
                pairs.element = matched.element.count { it } / 2
                detail.text = "Пар ${pairs.element}/${difficulty.pairCount} · ходов ${moves.element} · всего ${totalMoves.element}"
                // The last pair locks the board before reveal is posted, so a further tap in the
                // 500 ms gap cannot post it a second time.
                if (pairs.element == difficulty.pairCount) {
                    locked.element = true
                    handler.postDelayed(reveal, 500L)
                }
            }
            list.add(card)
            grid.addView(card, cellParams(activity, side))
        }
        // The list is published only after the loop; pairStep reads it through the holder when a
        // match or mismatch repaints the first card.
        cards.element = list
        status.setTextColor(MUTED)
        status.text = "Уровень ${level.element} · найди ${difficulty.pairCount} пар"
        detail.text = "Поле ${difficulty.rows}×${difficulty.columns} · ходов 0 · всего ${totalMoves.element}"
    }

    fun pairStep(row: Int, column: Int, acceptingInput: Ref.BooleanRef, cell: TextView, level: Ref.IntRef, moves: Ref.IntRef, difficulty: GameProgression.PairsDifficulty, status: TextView, first: Ref.IntRef, second: Ref.IntRef, values: Ref.ObjectRef<List<String>>, cards: Ref.ObjectRef<List<TextView>>, matched: Ref.ObjectRef<BooleanArray>, activity: Activity) {
        // Same row-major index as the deal. Example: row 2, column 1 on a 4-column board is card
        // 9.
        val index = row * difficulty.columns + column
        val faces = values.element
        val shown = cards.element
        val done = matched.element
        // A found card, or the card already turned as the first of this move, cannot be taken.
        if (!acceptingInput.element || done[index] || index == first.element) return
        cell.text = faces[index]
        cell.background = rounded(SURFACE, BLUE, dp(activity, 10))
        // The first card of a move is only remembered; no move is counted until a second card is
        // turned.
        if (first.element < 0) {
            first.element = index
            return
        }
        second.element = index
        // A move is a pair of turned cards, not a single tap.
        moves.element += 1
        // On a match both flags are set, both cards get a teal outline, and the move closes at
        // once with input left open.
        if (faces[first.element] == faces[index]) {
            done[first.element] = true
            done[index] = true
            shown[first.element].background = rounded(SURFACE, TEAL, dp(activity, 10))
            cell.background = rounded(SURFACE, TEAL, dp(activity, 10))
            first.element = -1
            second.element = -1
            status.setTextColor(TEAL)
            status.text = "Уровень ${level.element} · пара найдена"
            return
        }
        // On a mismatch input stays closed until both cards turn back after mismatchVisibleMs, and
        // only then is the move cleared.
        acceptingInput.element = false
        status.setTextColor(RED)
        status.text = "Уровень ${level.element} · не совпало"
        cell.postDelayed({
            // first and second are read when the delay ends; input stays closed until then, so
            // neither can change in between.
            listOf(first.element, second.element).forEach { i ->
                shown[i].text = ""
                shown[i].background = rounded(ELEVATED, STROKE, dp(activity, 10))
            }
            first.element = -1
            second.element = -1
            acceptingInput.element = true
            status.setTextColor(MUTED)
            status.text = "Уровень ${level.element} · ищи пары"
        }, difficulty.mismatchVisibleMs)
    }

    fun completeLevel(status: TextView, level: Ref.IntRef, grid: GridLayout, first: Ref.IntRef, locked: Ref.BooleanRef, pairs: Ref.IntRef, moves: Ref.IntRef, values: Ref.ObjectRef<List<String>>, symbols: List<String>, matched: Ref.ObjectRef<BooleanArray>, cards: Ref.ObjectRef<List<TextView>>, detail: TextView, activity: Activity, totalMoves: Ref.IntRef, handler: Handler) {
        // Moves go into totalMoves here, before startLevel zeroes moves for the next level.
        totalMoves.element += moves.element
        status.setTextColor(TEAL)
        status.text = "Уровень ${level.element} пройден · ходов ${moves.element}"
        detail.text = "Всего ходов: ${totalMoves.element}"
        level.element += 1
        // The next level is dealt on the shared handler 1400 ms later, so a stop that clears that
        // handler also cancels it.
        handler.postDelayed({
            startLevel(level, grid, first, locked, pairs, moves, values, symbols, matched, cards, status, detail, activity, totalMoves, handler)
        }, 1400L)
    }

    fun showSnake(activity: Activity) {
        val root = gameRoot(activity)
        val status = label(activity, "", 13, false, MUTED).apply { gravity = Gravity.CENTER }
        root.addView(label(activity, "ЗМЕЙКА", 25, true, WHITE).apply { gravity = Gravity.CENTER })
        root.addView(status)
        val board = SnakeView(activity, SnakeStatusUpdate(status))
        // Height 0 with weight 1 lets the board take all the height left under the title and
        // status.
        root.addView(board, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(activity, 8) })
        // The board's own start and stop begin and end its tick loop when the host shows or leaves
        // the screen.
        FullScreenHost.show(activity, root, "Змейка", { board.start() }, { board.stop() })
    }

    fun showWords(activity: Activity) {
        val rounds = RussianWordRounds.rounds
        val root = gameRoot(activity)
        val hint = label(activity, "", 15, true, WHITE)
        val status = label(activity, "", 13, false, MUTED)
        val score = label(activity, "", 13, true, WHITE)
        val detail = label(activity, "", 12, false, MUTED)
        // Letter tiles wrap after six per row.
        val letters = GridLayout(activity).apply { columnCount = 6; useDefaultMargins = false }
        val input = EditText(activity).apply {
            textSize = 18f; setTextColor(WHITE); setHintTextColor(MUTED); this.hint = "слово"
            inputType = InputType.TYPE_CLASS_TEXT; isSingleLine = true
            background = rounded(SURFACE, STROKE, dp(activity, 12)); setPadding(dp(activity, 12), 0, dp(activity, 12), 0)
        }
        val submit = button(activity, "Проверить")
        val clear = button(activity, "Стереть")
        val level = Ref.IntRef().apply { element = 1 }
        val mistakes = Ref.IntRef()
        // Indices of letter tiles already used in the current input; each tile can be tapped once
        // until resetInput frees it.
        val selected = LinkedHashSet<Int>()
        // Words accepted this round, kept in insertion order for the detail line.
        val found = LinkedHashSet<String>()
        val startRound = Ref.ObjectRef<(() -> Unit)?>()
        val validator = Ref.ObjectRef<RussianWordValidator?>()
        val handler = Handler(Looper.getMainLooper())
        // Letter tiles have a fixed 42 dp side rather than a width from cellSide.
        val side = dp(activity, 42)
        // One cell per letter of the longest source word; shorter words hide the rest.
        val cells = List(rounds.maxOf { it.source.length }) { index ->
            button(activity, "").apply {
                textSize = 18f
                setOnClickListener {
                    if (index in selected) return@setOnClickListener
                    selected.add(index)
                    // A dimmed tile marks a letter already used.
                    alpha = 0.35f
                    // Tiles only append letters; the field stays editable, so submit checks
                    // buildability again on whatever text it holds.
                    input.append(text.toString().lowercase())
                }
            }.also { letters.addView(it, cellParams(activity, side)) }
        }
        root.addView(label(activity, "СЛОВА", 25, true, WHITE).apply { gravity = Gravity.CENTER })
        root.addView(hint, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(activity, 8) })
        root.addView(letters, LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(activity, 10) })
        root.addView(input, LinearLayout.LayoutParams(-1, dp(activity, 48)).apply { topMargin = dp(activity, 12) })
        val actions = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(activity, 10), 0, dp(activity, 10)) }
        actions.addView(submit, LinearLayout.LayoutParams(0, dp(activity, 48), 1f).apply { marginEnd = dp(activity, 5) })
        actions.addView(clear, LinearLayout.LayoutParams(0, dp(activity, 48), 1f).apply { marginStart = dp(activity, 5) })
        root.addView(actions)
        root.addView(status)
        root.addView(score)
        root.addView(detail)

        // Levels cycle through the rounds list: with 5 rounds, level 6 plays rounds[0] again.
        fun round() = rounds[(level.element - 1) % rounds.size]
        fun render() { score.text = "Найдено ${found.size}/${round().target} · ошибок ${mistakes.element}" }
        // Every refusal counts a mistake, including empty input and repeated words.
        fun refuse(reason: String) {
            mistakes.element += 1
            status.setTextColor(RED)
            status.text = reason
            render()
        }
        fun accept(word: String) {
            found.add(word)
            status.setTextColor(TEAL)
            status.text = "«$word» засчитано"
            detail.text = found.joinToString(" · ")
            render()
            // Words before the target only update the score; the target disables every input and
            // posts WordsNextRound after 1500 ms.
            if (found.size < round().target) return
            status.text = "Раунд ${level.element} пройден!"
            score.setTextColor(TEAL)
            input.isEnabled = false; submit.isEnabled = false; clear.isEnabled = false
            cells.forEach { it.isEnabled = false }
            handler.postDelayed(WordsNextRound(level, cells, status, mistakes, detail, hint, input, submit, clear, score, startRound, selected), 1500L)
        }
        // Clears the typed text and frees all letter tiles.
        fun resetInput() {
            input.setText("")
            selected.clear()
            cells.forEach { it.alpha = 1f }
        }
        // Lays out the current round without touching level or mistakes. Tiles past the source
        // word are hidden, so a 7-letter source with 9 tiles hides the last 2. levelStep resets
        // the level and mistakes before calling this.
        startRound.element = {
            val round = round()
            found.clear()
            cells.forEachIndexed { index, cell ->
                cell.visibility = if (index < round.source.length) View.VISIBLE else View.GONE
                cell.text = round.source.getOrNull(index)?.toString() ?: ""
                cell.alpha = 1f
            }
            hint.text = "Собери ${round.target} слов из букв: ${round.source}"
            detail.text = ""
            render()
        }
        // The validator's callback ends in accept or refuse just as the local checks do; its third
        // argument is ignored.
        validator.element = RussianWordValidator(activity) { word, accepted, _ ->
            if (accepted) accept(word) else refuse("«$word» нет в словаре")
        }
        submit.setOnClickListener {
            val round = round()
            val word = RussianWordRounds.normalize(input.text.toString())
            // Input is cleared before the checks, so a refused word has to be built again.
            resetInput()
            // Checks run in order: empty, already found, not buildable from the source, in the
            // round's accepted list. Only a word that passes all of them without being listed goes
            // to the validator.
            when {
                word.isEmpty() -> refuse("Сначала собери слово из букв")
                word in found -> refuse("«$word» уже есть")
                !RussianWordRounds.canBuild(word, round.source) -> refuse("«$word» не собрать из букв ${round.source}")
                word in round.accepted -> accept(word)
                else -> validator.element?.validate(word)
            }
        }
        clear.setOnClickListener { resetInput() }
        // The first round is laid out here rather than through a start action, which is null for
        // this game.
        startRound.element?.invoke()
        // The stop action gets the validator holder.
        FullScreenHost.show(activity, root, "Слова", null, WordsStopAction(validator))
    }

    /**
     * Undoes what accept disabled, clears mistakes, selection and text, then runs the round
     * function. The cast throws if startRound is still null.
     */
    fun levelStep(level: Ref.IntRef, cells: List<TextView>, status: TextView, mistakes: Ref.IntRef, detail: TextView, hint: TextView, input: EditText, submit: TextView, clear: TextView, score: TextView, startRound: Ref.ObjectRef<(() -> Unit)?>, selected: LinkedHashSet<Int>) {
        level.element += 1
        mistakes.element = 0
        selected.clear()
        input.setText("")
        input.isEnabled = true; submit.isEnabled = true; clear.isEnabled = true
        cells.forEach { it.isEnabled = true }
        score.setTextColor(WHITE)
        status.setTextColor(MUTED)
        status.text = "Раунд ${level.element} · новое слово"
        (startRound.element as () -> Unit)()
    }

    fun showSequence(activity: Activity) {
        val (root, status, detail, grid) = gridScreen(activity, "ПОСЛЕДОВАТЕЛЬНОСТЬ")
        val level = Ref.IntRef().apply { element = 1 }
        val acceptingInput = Ref.BooleanRef()
        val pattern = Ref.ObjectRef<List<Int>>().apply { element = emptyList() }
        val cursor = Ref.IntRef()
        // cursor is the position in pattern of the next expected tap; count is the current
        // sequence length.
        val count = Ref.IntRef()
        val score = Ref.IntRef()
        val mistakes = Ref.IntRef()
        // The cell lit by the player's last correct tap.
        val selected = Ref.ObjectRef<View?>()
        val startRound = Ref.ObjectRef<(() -> Unit)?>()
        val handler = Handler(Looper.getMainLooper())
        // board remembers the difficulty the grid was last built for. Rebuilds happen only when a
        // level's difficulty differs from it by equals.
        var board: GameProgression.PairsDifficulty? = null
        var cells: List<TextView> = emptyList()
        startRound.element = {
            val difficulty = GameProgression.pairs(level.element)
            if (difficulty != board) {
                board = difficulty
                grid.removeAllViews()
                grid.columnCount = difficulty.columns
                val side = cellSide(activity, difficulty.columns)
                val list = List(difficulty.rows * difficulty.columns) { TextView(activity).apply { isClickable = true } }
                list.forEachIndexed { index, cell ->
                    cell.setOnClickListener(SequenceCellClick(acceptingInput, pattern, index, cursor, count, score, selected, level, status, mistakes, difficulty, detail, handler, startRound, activity, grid, list))
                    grid.addView(cell, cellParams(activity, side))
                }
                cells = list
            }
            acceptingInput.element = false
            cursor.element = 0
            selected.element = null
            count.element = min(2 + level.element, cells.size)
            pattern.element = cells.indices.shuffled().take(count.element)
            cells.forEach { it.background = rounded(ELEVATED, STROKE, dp(activity, 10)) }
            status.setTextColor(MUTED)
            status.text = "Уровень ${level.element} · смотри: ${count.element} клеток"
            detail.text = "Счёт ${score.element} · ошибок ${mistakes.element}"
            // Each cell stays lit for the board's mismatchVisibleMs, with a short dark gap after.
            val stepMs = difficulty.mismatchVisibleMs + 200L
            pattern.element.forEachIndexed { order, index ->
                handler.postDelayed({ cells[index].background = rounded(BLUE, STROKE, dp(activity, 10)) }, 500L + order * stepMs)
                // Example with mismatchVisibleMs 600: stepMs is 800, cell k lights at 500 + 800k
                // and goes dark at 1100 + 800k. For 3 cells input opens at 2900 ms, 200 ms after
                // the last one goes dark.
                handler.postDelayed({ cells[index].background = rounded(ELEVATED, STROKE, dp(activity, 10)) }, 500L + order * stepMs + difficulty.mismatchVisibleMs)
            }
            handler.postDelayed({
                acceptingInput.element = true
                status.text = "Повтори последовательность"
            }, 500L + count.element * stepMs)
        }
        // Leaving the screen clears every pending step on the handler, including the show-and-hide
        // posts of a sequence.
        FullScreenHost.show(activity, root, "Последовательность", { startRound.element?.invoke() }, { handler.removeCallbacksAndMessages(null) })
    }

    fun gridClick(acceptingInput: Ref.BooleanRef, pattern: Ref.ObjectRef<List<Int>>, index: Int, cursor: Ref.IntRef, count: Ref.IntRef, score: Ref.IntRef, selected: Ref.ObjectRef<View?>, level: Ref.IntRef, status: TextView, mistakes: Ref.IntRef, difficulty: GameProgression.PairsDifficulty, detail: TextView, handler: Handler, startRound: Ref.ObjectRef<(() -> Unit)?>, activity: Activity, grid: GridLayout, cells: List<TextView>, view: View) {
        if (!acceptingInput.element) return
        val order = pattern.element
        val next = startRound.element as () -> Unit
        // The previous correct cell loses its teal on the next tap, so only the last correct tap
        // stays lit.
        selected.element?.background = rounded(ELEVATED, STROKE, dp(activity, 10))
        // Order matters here, unlike the memory grid: the tap must equal the cell at the cursor's
        // position in the sequence.
        if (order[cursor.element] != index) {
            // A wrong cell costs a mistake, and a new sequence of the same length is shown.
            acceptingInput.element = false
            mistakes.element += 1
            view.background = rounded(RED, null, dp(activity, 10))
            status.setTextColor(RED)
            status.text = "Не та клетка · смотри ещё раз"
            detail.text = "Счёт ${score.element} · ошибок ${mistakes.element}"
            // The level is unchanged, so the next round has the same length; startRound reshuffles
            // the cells.
            handler.postDelayed({ next() }, 800L)
            return
        }
        view.background = rounded(TEAL, null, dp(activity, 10))
        selected.element = view
        cursor.element += 1
        // Partial progress only updates the status; input stays open.
        if (cursor.element < count.element) {
            status.text = "Верно: ${cursor.element}/${count.element}"
            return
        }
        acceptingInput.element = false
        // Score grows by the sequence length, and the raised level makes the next sequence one
        // cell longer until it reaches the board size.
        score.element += count.element
        level.element += 1
        status.setTextColor(TEAL)
        status.text = "Последовательность повторена · уровень ${level.element}"
        detail.text = "Счёт ${score.element} · ошибок ${mistakes.element} · поле ${difficulty.rows}×${difficulty.columns}"
        handler.postDelayed({ next() }, 800L)
    }

    /**
     * A data class, so the show functions can destructure it into root, status, detail and grid.
     */
    private data class GridScreen(val root: LinearLayout, val status: TextView, val detail: TextView, val grid: GridLayout)

    /** The screen of the grid games: title, status and detail lines, then the grid. */
    private fun gridScreen(a: Activity, title: String): GridScreen {
        /**
         * Status and detail start empty until the game fills them.
         */
        val screen = GridScreen(gameRoot(a), label(a, "", 14, true, MUTED), label(a, "", 12, false, MUTED), GridLayout(a).apply { useDefaultMargins = false })
        screen.root.addView(label(a, title, 25, true, WHITE).apply { gravity = Gravity.CENTER })
        screen.root.addView(screen.status)
        screen.root.addView(screen.detail)
        screen.root.addView(screen.grid, LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(a, 14) })
        return screen
    }

    private fun gameRoot(a: Activity) = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(a, 14), dp(a, 10), dp(a, 14), dp(a, 12))
        setBackgroundColor(BG)
    }
    private fun label(a: Activity, v: String, sp: Int, b: Boolean, c: Int) = TextView(a).apply {
        text = v; textSize = sp.toFloat(); setTextColor(c); if (b) setTypeface(Typeface.DEFAULT_BOLD)
    }
    private fun button(a: Activity, v: String) = TextView(a).apply {
        text = v; textSize = 14f; setTextColor(WHITE); gravity = Gravity.CENTER; setTypeface(Typeface.DEFAULT_BOLD)
        background = rounded(ELEVATED, STROKE, dp(a, 14)); isClickable = true
    }
    /**
     * A given stroke draws a 1 px outline; null leaves the shape without one.
     */
    private fun rounded(fill: Int, stroke: Int?, radius: Int) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE; setColor(fill); cornerRadius = radius.toFloat(); stroke?.let { setStroke(1, it) }
    }
    /**
     * Truncates: at density 2.75, 10 dp becomes 27 px.
     */
    private fun dp(a: Activity, v: Int) = (v * a.resources.displayMetrics.density).toInt()

    /**
     * Square cells that fit the screen width for the given number of columns, at most 72 dp.
     */
    private fun cellSide(a: Activity, columns: Int) =
        ((a.resources.displayMetrics.widthPixels - dp(a, 28)) / columns - dp(a, 6)).coerceAtMost(dp(a, 72))
    /**
     * Margins of 3 dp per side take 6 dp per cell, which cellSide subtracts; its 28 dp matches
     * gameRoot's two 14 dp side paddings. Example: 1080 px wide at density 3 with 6 columns gives
     * (1080 − 84) / 6 − 18 = 148 px, under the 216 px cap.
     */
    private fun cellParams(a: Activity, side: Int) = GridLayout.LayoutParams().apply {
        width = side; height = side; setMargins(dp(a, 3), dp(a, 3), dp(a, 3), dp(a, 3))
    }

    private class SnakeView(
        activity: Activity,
        private val onState: (level: Int, score: Int, foods: Int, target: Int, gameOver: Boolean) -> Unit
    ) : View(activity) {
        private val handler = Handler(Looper.getMainLooper())
        /**
         * A 14 × 14 board; indices run 0 to 195.
         */
        private val cols = 14
        private val rows = 14
        // Cell indices (row * cols + column), head first.
        private val snake = ArrayDeque<Int>()
        // The direction of the last move, and the one a swipe chose for the next move.
        private var dx = 1
        private var dy = 0
        private var nextDx = 1
        private var nextDy = 0
        /**
         * -1 until placeFood runs, which keeps onDraw from drawing food.
         */
        private var food = -1
        private var level = 1
        private var score = 0
        private var foods = 0
        private var over = false
        /**
         * The tick keeps rescheduling itself only while running is true and the game is not over.
         */
        private var running = false
        private var downX = 0f
        private var downY = 0f
        private val boardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(9, 18, 30) }
        private val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = TEAL }
        private val headPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = WHITE }
        private val foodPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = RED }
        private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
        /**
         * The delay is looked up on each tick, so it follows the current level.
         */
        private val tick = object : Runnable {
            override fun run() {
                step()
                if (running && !over) handler.postDelayed(this, GameProgression.snake(level).tickMs)
            }
        }
        init { setBackgroundColor(SURFACE); isClickable = true }

        fun start() { running = true; reset() }

        fun stop() {
            running = false
            handler.removeCallbacksAndMessages(null)
        }

        /**
         * The snake restarts in the middle row: 7 * 14 = 98, so the cells are 102, 101 and 100,
         * with head 102 moving right.
         */
        private fun reset() {
            snake.clear()
            for (x in 4 downTo 2) snake.addLast(rows / 2 * cols + x)
            dx = 1; dy = 0; nextDx = 1; nextDy = 0
            level = 1; score = 0; foods = 0; over = false
            placeFood()
            // Any queued tick is removed first, so a reset never leaves two tick loops running.
            handler.removeCallbacks(tick)
            handler.postDelayed(tick, GameProgression.snake(level).tickMs)
            emit(); invalidate()
        }

        /**
         * Food goes on a random cell the snake does not occupy.
         */
        private fun placeFood() { food = (0 until cols * rows).filter { it !in snake }.random() }

        private fun step() {
            dx = nextDx; dy = nextDy
            // Column and row are taken apart before moving. Example: head 102 is column 4, row 7.
            val x = snake.first() % cols + dx
            val y = snake.first() / cols + dy
            val next = y * cols + x
            val eats = next == food
            // The tail leaves its cell on this move unless the snake grows, so the head may follow it.
            val body = if (eats) snake else snake.subList(0, snake.size - 1)
            // The wall check uses x and y before they are combined. Without it, column 14 would
            // give the same index as the next row's column 0.
            if (x !in 0 until cols || y !in 0 until rows || next in body) {
                over = true
                emit(); invalidate()
                return
            }
            snake.addFirst(next)
            if (eats) {
                foods += 1
                // Each food is worth the current level, so food eaten on level 3 adds 3.
                score += level
                // The food counter restarts with each level.
                if (foods >= GameProgression.snake(level).foodsToNextLevel) { level += 1; foods = 0 }
                placeFood()
            } else {
                snake.removeLast()
            }
            emit(); invalidate()
        }

        private fun emit() = onState(level, score, foods, GameProgression.snake(level).foodsToNextLevel, over)

        private fun turn(tx: Int, ty: Int) {
            // Turning back onto the neck is refused; it is checked against the last move, so two
            // quick swipes within one tick cannot reverse the snake either.
            if (tx == -dx && ty == -dy) return
            nextDx = tx; nextDy = ty
        }

        /**
         * Returning true consumes ACTION_DOWN, which the view needs to receive the matching
         * ACTION_UP.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y }
                MotionEvent.ACTION_UP -> {
                    val mx = event.x - downX
                    val my = event.y - downY
                    // A move of 24 dp or more is a swipe; after game over a shorter one is a tap
                    // that starts a new attempt.
                    val threshold = resources.displayMetrics.density * 24f
                    when {
                        over -> if (abs(mx) < threshold && abs(my) < threshold) reset()
                        // A mostly horizontal move turns left or right; otherwise a long enough
                        // vertical move turns up or down.
                        abs(mx) > abs(my) && abs(mx) >= threshold -> turn(if (mx > 0) 1 else -1, 0)
                        abs(my) >= threshold -> turn(0, if (my > 0) 1 else -1)
                    }
                }
            }
            return true
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // Cells are square and sized by the tighter dimension, and the board is centered in
            // the other.
            val cell = min(width.toFloat() / cols, height.toFloat() / rows)
            val left = (width - cell * cols) / 2f
            val top = (height - cell * rows) / 2f
            canvas.drawRoundRect(RectF(left, top, left + cell * cols, top + cell * rows), cell * 0.2f, cell * 0.2f, boardPaint)
            // Each cell is inset by 1 px on every side, leaving thin gaps between snake segments.
            fun rect(index: Int) = RectF(left + index % cols * cell + 1f, top + index / cols * cell + 1f, left + (index % cols + 1) * cell - 1f, top + (index / cols + 1) * cell - 1f)
            if (food >= 0) rect(food).let { canvas.drawCircle(it.centerX(), it.centerY(), cell * 0.36f, foodPaint) }
            // Index 0 is the head and is drawn in white; the rest of the body is teal.
            snake.forEachIndexed { i, index -> canvas.drawRoundRect(rect(index), cell * 0.25f, cell * 0.25f, if (i == 0) headPaint else bodyPaint) }
            if (over) {
                text.textSize = cell * 0.8f
                canvas.drawText("Тап — заново", width / 2f, height / 2f, text)
            }
        }
    }
}
