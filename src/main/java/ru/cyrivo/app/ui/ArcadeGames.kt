/*
 * Builds three full-screen mini-games (minesweeper, a seven-column solitaire and a tap-to-fly
 * game). Each game is a vertical LinearLayout with a title, a status label and a custom View, and
 * is handed to FullScreenHost.show. Each view reports progress only through a callback lambda; the
 * show function uses that lambda to set the text and color of the status label, so no view touches
 * the surrounding layout. Minesweeper keeps the chosen difficulty in SharedPreferences and builds
 * a fresh view on every difficulty change or new game. Private helpers create the root, labels and
 * rounded buttons, and convert dp to pixels with the display density.
 */
package ru.cyrivo.app.ui

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

object ArcadeGames {
    /**
     * Dark palette shared by the helper widgets and by the game views' own drawing code.
     */
    private val BG = Color.rgb(11, 15, 20)
    private val SURFACE = Color.rgb(18, 24, 33)
    private val ELEVATED = Color.rgb(24, 32, 42)
    private val STROKE = Color.rgb(52, 66, 82)
    private val WHITE = Color.rgb(244, 246, 248)
    private val MUTED = Color.rgb(139, 150, 165)
    private val BLUE = Color.rgb(92, 139, 255)
    private val TEAL = Color.rgb(49, 195, 179)
    private val CORAL = Color.rgb(217, 101, 101)

    /**
     * Widgets are added in this order: title, difficulty chooser, status line, board holder,
     * new-game button. The status label is created early so that startGame can capture it, but it
     * is added after the chooser.
     */
    fun showMinesweeper(activity: Activity) {
        val prefs = activity.getSharedPreferences("tm_games", Activity.MODE_PRIVATE)
        // valueOf throws for a stored name that matches no constant, and runCatching turns that
        // into MEDIUM.
        var difficulty = runCatching {
            MineDifficulty.valueOf(prefs.getString("mine_difficulty", MineDifficulty.MEDIUM.name)!!)
        }.getOrDefault(MineDifficulty.MEDIUM)
        val root: LinearLayout = gameRoot(activity)
        // A nullable var so that startGame can replace the board; each replacement starts with
        // fresh cells and no mines placed.
        var board: MinesweeperView? = null
        val status = label(activity, "", 13, false, MUTED)
        root.addView(label(activity, "САПЁР", 25, true, WHITE).apply { gravity = Gravity.CENTER })

        val chooser = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(activity, 6), 0, dp(activity, 10))
        }
        root.addView(chooser)
        root.addView(status, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(activity, 8) })

        val gameHolder = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
        // Zero height with weight 1 makes the holder take all vertical space left between the
        // status line and the button.
        root.addView(gameHolder, LinearLayout.LayoutParams(-1, 0, 1f))

        val newGame = button(activity, "Новая партия")
        root.addView(newGame, LinearLayout.LayoutParams(-1, dp(activity, 48)).apply { topMargin = dp(activity, 10) })

        // A LinkedHashMap keeps the enum order, and renderButtons walks it to restyle every chip.
        val buttons = LinkedHashMap<MineDifficulty, TextView>()
        // The active chip gets a blue fill with no border; inactive chips get the elevated fill
        // with a stroke.
        fun renderButtons() {
            buttons.forEach { (key, view) ->
                val active = key == difficulty
                view.setTextColor(if (active) WHITE else MUTED)
                view.background = rounded(if (active) BLUE else ELEVATED, if (active) null else STROKE, dp(activity, 14))
            }
        }
        // The summary text set at the end stays until the first reveal or flag, because the board
        // calls its callback only after a move.
        fun startGame() {
            gameHolder.removeAllViews()
            board = MinesweeperView(activity, difficulty) { opened, flags, over, won ->
                status.setTextColor(if (won) TEAL else if (over) CORAL else MUTED)
                status.text = when {
                    won -> "Поле очищено · ${difficulty.label}"
                    over -> "Мина. Новая попытка останется на сложности «${difficulty.label}»."
                    else -> "${difficulty.label} · открыто $opened · флагов $flags/${difficulty.mines}"
                }
            }
            gameHolder.addView(board, LinearLayout.LayoutParams(-1, -1))
            status.setTextColor(MUTED)
            status.text = "${difficulty.label} · ${difficulty.cols}×${difficulty.rows} · ${difficulty.mines} мин"
        }

        // One equal-weight chip is created per difficulty constant.
        MineDifficulty.entries.forEach { item ->
            val view = TextView(activity).apply {
                text = item.label
                textSize = 13f
                gravity = Gravity.CENTER
                setTypeface(Typeface.DEFAULT_BOLD)
                isClickable = true
                // Every click saves the choice with apply() (an asynchronous write) and restarts,
                // even when the same difficulty is tapped again.
                setOnClickListener {
                    difficulty = item
                    prefs.edit().putString("mine_difficulty", item.name).apply()
                    renderButtons()
                    startGame()
                }
            }
            buttons[item] = view
            chooser.addView(view, LinearLayout.LayoutParams(0, dp(activity, 44), 1f).apply {
                marginStart = dp(activity, 4)
                marginEnd = dp(activity, 4)
            })
        }
        newGame.setOnClickListener { startGame() }
        // renderButtons must run after the loop has filled the buttons map, or no chip would be
        // styled.
        renderButtons()
        startGame()
        FullScreenHost.show(activity, root, "Сапёр")
    }

    /**
     * newGame runs after the view is attached to the layout; its callback writes the first status
     * message.
     */
    fun showSolitaire(activity: Activity) {
        val root = gameRoot(activity)
        val status = label(activity, "", 13, false, MUTED)
        root.addView(label(activity, "ПАСЬЯНС", 25, true, WHITE).apply { gravity = Gravity.CENTER })
        root.addView(status)
        // Status turns teal only when the callback reports a finished game.
        val game = SolitaireView(activity) { message, won ->
            status.setTextColor(if (won) TEAL else MUTED)
            status.text = message
        }
        root.addView(game, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(activity, 8) })
        root.addView(button(activity, "Новая раздача").apply { setOnClickListener { game.newGame() } },
            LinearLayout.LayoutParams(-1, dp(activity, 48)).apply { topMargin = dp(activity, 8) })
        game.newGame()
        FullScreenHost.show(activity, root, "Пасьянс")
    }

    /**
     * There is no restart button: tapping the view after a crash restarts it, and the callback
     * text says so.
     */
    fun showFlight(activity: Activity) {
        val root = gameRoot(activity)
        val status = label(activity, "Счёт 0", 12, false, MUTED).apply { gravity = Gravity.CENTER }
        root.addView(label(activity, "ПОЛЁТ", 25, true, WHITE).apply { gravity = Gravity.CENTER })
        root.addView(status)
        // Crash shows coral, a positive score shows teal, otherwise muted.
        val game = FlightView(activity) { score, dead ->
            status.setTextColor(if (dead) CORAL else if (score > 0) TEAL else MUTED)
            status.text = if (dead) "Счёт $score · тапни, чтобы начать заново" else "Счёт $score"
        }
        root.addView(game, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(activity, 8) })
        FullScreenHost.show(activity, root, "Полёт")
    }

    private fun gameRoot(a: Activity) = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(a, 14), dp(a, 10), dp(a, 14), dp(a, 12))
        setBackgroundColor(BG)
    }
    /**
     * The sp argument goes straight into textSize, which TextView reads in sp units.
     */
    private fun label(a: Activity, v: String, sp: Int, b: Boolean, c: Int) = TextView(a).apply {
        text = v; textSize = sp.toFloat(); setTextColor(c); if (b) setTypeface(Typeface.DEFAULT_BOLD)
    }
    private fun button(a: Activity, v: String) = TextView(a).apply {
        text = v; textSize = 14f; setTextColor(WHITE); gravity = Gravity.CENTER; setTypeface(Typeface.DEFAULT_BOLD)
        background = rounded(ELEVATED, STROKE, dp(a, 14)); isClickable = true
    }
    /**
     * A null stroke leaves the shape without a border; a given stroke is drawn 1 px wide.
     */
    private fun rounded(fill: Int, stroke: Int?, radius: Int) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE; setColor(fill); cornerRadius = radius.toFloat(); stroke?.let { setStroke(1, it) }
    }
    /**
     * Truncates toward zero, so on density 2.75 a value of 14 gives 38.5, which becomes 38 px.
     */
    private fun dp(a: Activity, v: Int) = (v * a.resources.displayMetrics.density).toInt()

    /**
     * Cells are cols × rows: EASY is 81 cells with 10 mines, MEDIUM 192 with 30, HARD 320 with 60.
     */
    private enum class MineDifficulty(val label: String, val cols: Int, val rows: Int, val mines: Int) {
        EASY("Легко", 9, 9, 10), MEDIUM("Средне", 12, 16, 30), HARD("Сложно", 16, 20, 60)
    }

    /**
     * Cells are stored row-major, so index = r * cols + c. Mines are placed on the first reveal,
     * so the first tap always opens a cell that has no mine. A short tap reveals a cell and a hold
     * of at least 430 ms toggles a flag.
     */
    private class MinesweeperView(
        activity: Activity,
        private val difficulty: MineDifficulty,
        private val callback: (Int, Int, Boolean, Boolean) -> Unit
    ) : View(activity) {
        /**
         * around is the number of mined neighbours among the up to eight surrounding cells.
         */
        private data class Cell(var mine: Boolean = false, var open: Boolean = false, var flag: Boolean = false, var around: Int = 0)
        /**
         * cell is the side of one square cell; left and top offset the board so it is centred in
         * the view.
         */
        private data class Geometry(val cell: Float, val left: Float, val top: Float)
        private val cells = Array(difficulty.rows * difficulty.cols) { Cell() }
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
        private var generated = false
        private var over = false
        private var won = false
        /**
         * Time and cell of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a hold.
         */
        private var downAt = 0L
        private var downIndex = -1
        init { setBackgroundColor(BG); isClickable = true }

        /**
         * Shields the tapped cell and its in-bounds neighbours from mines. Tapping corner index 0
         * on EASY shields cells 0, 1, 9 and 10, which leaves 77 candidates; these are shuffled and
         * the first 10 become mines.
         */
        private fun generate(safeIndex: Int) {
            val safeR = safeIndex / difficulty.cols
            val safeC = safeIndex % difficulty.cols
            val protected = mutableSetOf<Int>()
            for (dr in -1..1) for (dc in -1..1) {
                val r = safeR + dr
                val c = safeC + dc
                if (r in 0 until difficulty.rows && c in 0 until difficulty.cols) protected.add(r * difficulty.cols + c)
            }
            cells.indices.filterNot(protected::contains).shuffled().take(difficulty.mines).forEach { cells[it].mine = true }
            // Counts mines for every cell, the mines themselves included; drawing shows numbers
            // only on opened cells that are not mines.
            for (index in cells.indices) {
                val r = index / difficulty.cols
                val c = index % difficulty.cols
                var total = 0
                for (dr in -1..1) for (dc in -1..1) {
                    if (dr == 0 && dc == 0) continue
                    val rr = r + dr
                    val cc = c + dc
                    if (rr in 0 until difficulty.rows && cc in 0 until difficulty.cols && cells[rr * difficulty.cols + cc].mine) total++
                }
                cells[index].around = total
            }
            generated = true
        }

        /**
         * floor rather than toInt, because toInt truncates toward zero: a touch 0.2 cell left of
         * the board gives -0.2, which floors to -1 and is rejected instead of mapping to column 0.
         */
        private fun indexAt(x: Float, y: Float): Int {
            val g = geometry()
            val c = floor((x - g.left) / g.cell).toInt()
            val r = floor((y - g.top) / g.cell).toInt()
            return if (r in 0 until difficulty.rows && c in 0 until difficulty.cols) r * difficulty.cols + c else -1
        }

        /**
         * The cell side is the smaller of the two fits. MEDIUM in a 1080×1600 view gives min(90,
         * 100) = 90, a 1080×1440 board and a top offset of 80.
         */
        private fun geometry(): Geometry {
            val cell = min(width.toFloat() / difficulty.cols, height.toFloat() / difficulty.rows)
            val boardWidth = cell * difficulty.cols
            val boardHeight = cell * difficulty.rows
            return Geometry(cell, (width - boardWidth) / 2f, (height - boardHeight) / 2f)
        }

        /**
         * Does nothing after the game ends, on a flagged cell or on an opened cell. A mine ends
         * the game and opens every mine. Otherwise a breadth-first flood opens the cell and, for
         * each opened cell with around == 0, queues all its in-bounds neighbours.
         */
        private fun reveal(index: Int) {
            if (index !in cells.indices || over || won) return
            // Mines are generated here on the first reveal, using the tapped cell as the safe
            // centre.
            if (!generated) generate(index)
            val cell = cells[index]
            if (cell.flag || cell.open) return
            if (cell.mine) {
                cell.open = true; over = true
                cells.filter { it.mine }.forEach { it.open = true }
                emit(); invalidate(); return
            }
            val queue = ArrayDeque<Int>()
            queue.add(index)
            while (queue.isNotEmpty()) {
                val current = queue.removeFirst()
                val item = cells[current]
                // Cells opened or flagged earlier are skipped, so repeated queue entries,
                // including the cell's own index re-added by the loop below, cost nothing. Flags
                // also stop the flood.
                if (item.open || item.flag || item.mine) continue
                item.open = true
                if (item.around == 0) {
                    val r = current / difficulty.cols
                    val c = current % difficulty.cols
                    for (dr in -1..1) for (dc in -1..1) {
                        val rr = r + dr
                        val cc = c + dc
                        if (rr in 0 until difficulty.rows && cc in 0 until difficulty.cols) queue.add(rr * difficulty.cols + cc)
                    }
                }
            }
            // The game is won once every non-mine cell is open, for example 81 − 10 = 71 on EASY.
            val safe = cells.size - difficulty.mines
            if (cells.count { it.open && !it.mine } == safe) { won = true; over = false }
            emit(); invalidate()
        }

        /**
         * Opened cells cannot be flagged. The number of flags has no cap, so the status counter
         * can go past the mine count.
         */
        private fun toggleFlag(index: Int) {
            if (index !in cells.indices || over || won || cells[index].open) return
            cells[index].flag = !cells[index].flag
            emit(); invalidate()
        }

        /**
         * opened leaves out mines, so after a loss it still counts only the safe cells that were
         * uncovered.
         */
        private fun emit() {
            val opened = cells.count { it.open && !it.mine }
            val flags = cells.count { it.flag }
            callback(opened, flags, over, won)
        }

        /**
         * Every event is consumed so the gesture stream keeps arriving. Lifting over a different
         * cell than the press, or outside the board, does nothing, which lets the player cancel by
         * sliding away. A flag is placed only when the finger is lifted.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> { downAt = System.currentTimeMillis(); downIndex = indexAt(event.x, event.y); return true }
                MotionEvent.ACTION_UP -> {
                    val index = indexAt(event.x, event.y)
                    if (index != downIndex || index < 0 || over || won) return true
                    if (System.currentTimeMillis() - downAt >= 430) toggleFlag(index) else reveal(index)
                    return true
                }
            }
            return true
        }

        /**
         * The shared paint draws a fill and then a stroke on the same rect, so its style is put
         * back to FILL for the next cell. Text is at least 11 px, or 42% of the cell side.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val g = geometry()
            text.textSize = max(11f, g.cell * 0.42f)
            for (r in 0 until difficulty.rows) for (c in 0 until difficulty.cols) {
                val cell = cells[r * difficulty.cols + c]
                val left = g.left + c * g.cell
                val top = g.top + r * g.cell
                val cellRect = RectF(left + 1f, top + 1f, left + g.cell - 1f, top + g.cell - 1f)
                paint.color = when {
                    cell.open && cell.mine -> CORAL
                    cell.open -> SURFACE
                    cell.flag -> Color.rgb(48, 62, 80)
                    else -> ELEVATED
                }
                canvas.drawRoundRect(cellRect, g.cell * 0.10f, g.cell * 0.10f, paint)
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f; paint.color = STROKE
                canvas.drawRoundRect(cellRect, g.cell * 0.10f, g.cell * 0.10f, paint)
                paint.style = Paint.Style.FILL
                val value = when {
                    cell.flag -> "⚑"
                    cell.open && cell.mine -> "●"
                    cell.open && cell.around > 0 -> cell.around.toString()
                    else -> ""
                }
                if (value.isNotEmpty()) {
                    // Counts 1, 2 and 3 get their own colors and higher counts are white; a flag
                    // glyph is always white.
                    text.color = when (cell.around) { 1 -> BLUE; 2 -> TEAL; 3 -> CORAL; else -> WHITE }
                    if (cell.flag) text.color = WHITE
                    // ascent is negative, so subtracting half of (ascent + descent) moves the
                    // baseline down until the glyph is centred vertically.
                    canvas.drawText(value, cellRect.centerX(), cellRect.centerY() - (text.ascent() + text.descent()) / 2f, text)
                }
            }
        }
    }

    /**
     * A tap-driven solitaire with seven tableau columns, a stock, a waste pile and four
     * foundations. The first tap selects the waste top card or a run in a column, and a second tap
     * on a target tries the move. Every state change reports a status message through the
     * callback.
     */
    private class SolitaireView(
        activity: Activity,
        private val callback: (String, Boolean) -> Unit
    ) : View(activity) {
        /**
         * Suits 1 and 2 are red; they match the ♥ and ♦ entries of the suit list in cardLabel.
         */
        private data class Card(val rank: Int, val suit: Int, var faceUp: Boolean = false) { val red get() = suit == 1 || suit == 2 }
        /**
         * A selection is either the waste top card or the run in column col that starts at index.
         */
        private sealed class Selection {
            data class Tableau(val col: Int, val index: Int) : Selection()
            data object Waste : Selection()
        }
        private val tableau = List(7) { mutableListOf<Card>() }
        private val stock = mutableListOf<Card>()
        private val waste = mutableListOf<Card>()
        /**
         * foundations[s] is the highest rank placed for suit s (0 means empty); cards moved there
         * are not kept as objects.
         */
        private val foundations = IntArray(4)
        private var selection: Selection? = null
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.LEFT }
        /**
         * Layout values recomputed by geometry() before every draw and every touch, so hit tests
         * follow the current width.
         */
        private var cardW = 0f; private var cardH = 0f; private var gap = 0f; private var topY = 0f; private var tableauY = 0f

        init { setBackgroundColor(BG); isClickable = true }

        /**
         * Column k receives k + 1 cards with only the last one face up, which deals 1 + 2 + … + 7
         * = 28 cards; the remaining 24 go to the stock.
         */
        fun newGame() {
            tableau.forEach { it.clear() }; stock.clear(); waste.clear(); foundations.fill(0); selection = null
            val deck = (0..3).flatMap { s -> (1..13).map { r -> Card(r, s) } }
                .shuffled()
                .map { it.copy(faceUp = false) }
                .toMutableList()
            var next = 0
            for (col in 0 until 7) for (row in 0..col) {
                val card = deck[next++]
                card.faceUp = row == col
                tableau[col].add(card)
            }
            while (next < deck.size) stock += deck[next++]
            callback("Новая раздача · открой карты и собери четыре масти от туза до короля", false)
            invalidate()
        }

        /**
         * An empty column takes only a king. Otherwise the target must be face up, of the other
         * color and one rank higher; a red 6 goes on a black 7.
         */
        private fun canStack(moving: Card, target: Card?) =
            if (target == null) moving.rank == 13
            else target.faceUp && moving.red != target.red && moving.rank == target.rank - 1

        /**
         * A run is movable when all its cards are face up and each card can stack on the card
         * above it.
         */
        private fun validSequence(list: List<Card>) =
            list.all { it.faceUp } && list.indices.drop(1).all { canStack(list[it], list[it - 1]) }

        /**
         * Rechecks the stored selection against the current piles and returns null if it no longer
         * forms a valid run.
         */
        private fun selectedCards(): List<Card>? = when (val s = selection) {
            Selection.Waste -> waste.lastOrNull()?.let { listOf(it) }
            is Selection.Tableau -> tableau.getOrNull(s.col)?.drop(s.index)?.takeIf { it.isNotEmpty() && validSequence(it) }
            null -> null
        }

        /**
         * Takes the selected run off the end of its column and turns the newly exposed card face
         * up. Callers run selectedCards first, so the run has already been validated.
         */
        private fun removeSelection(): List<Card>? = when (val s = selection) {
            Selection.Waste -> if (waste.isNotEmpty()) listOf(waste.removeLast()) else null
            is Selection.Tableau -> {
                val col = tableau[s.col]
                if (s.index !in col.indices) null else {
                    val moved = col.subList(s.index, col.size).toList()
                    repeat(moved.size) { col.removeLast() }
                    col.lastOrNull()?.let { if (!it.faceUp) it.faceUp = true }
                    moved
                }
            }
            null -> null
        }

        /**
         * Moving a run onto its own column always fails canStack: the column's last card belongs
         * to the descending run and is never one rank above the run's first card.
         */
        private fun moveToTableau(target: Int): Boolean {
            val cards = selectedCards() ?: return false
            if (!canStack(cards.first(), tableau[target].lastOrNull())) return false
            val moved = removeSelection() ?: return false
            tableau[target].addAll(moved); selection = null
            callback("Ход принят", false)
            return true
        }

        /**
         * Only single cards are accepted, and each must be the next rank of its own suit. The game
         * is won when the counts reach 52, which is 4 × 13.
         */
        private fun moveToFoundation(suit: Int): Boolean {
            val cards = selectedCards() ?: return false
            if (cards.size != 1) return false
            val card = cards.first()
            if (card.suit != suit || card.rank != foundations[suit] + 1) return false
            val moved = removeSelection() ?: return false
            foundations[suit] += 1; selection = null
            val won = foundations.sum() == 52
            callback(if (won) "Пасьянс собран ✓" else "В фундамент: ${cardLabel(moved.first())}", won)
            return true
        }

        /**
         * Draws from the end of the stock onto the waste. When the stock is empty, the waste is
         * moved back card by card from its end, so the next pass deals the cards again in the same
         * order. Any tap on the stock also clears the selection.
         */
        private fun drawStock() {
            selection = null
            if (stock.isNotEmpty()) {
                val card = stock.removeLast(); card.faceUp = true; waste += card
                callback("В колоде ${stock.size} карт", false)
            } else if (waste.isNotEmpty()) {
                while (waste.isNotEmpty()) { val c = waste.removeLast(); c.faceUp = false; stock += c }
                callback("Колода перевёрнута", false)
            }
            invalidate()
        }

        private fun cardLabel(c: Card): String {
            val rank = when (c.rank) { 1 -> "A"; 11 -> "J"; 12 -> "Q"; 13 -> "K"; else -> c.rank.toString() }
            return rank + listOf("♠", "♥", "♦", "♣")[c.suit]
        }

        /**
         * Seven cards and eight gaps span the width. At width 1080 and density 3: gap 15, cardW
         * (1080 − 120) / 7 ≈ 137.1, cardH 192, and tableauY = 30 + 192 + 45 = 267.
         */
        private fun geometry() {
            gap = dp(5f)
            cardW = (width - gap * 8) / 7f
            cardH = cardW * 1.4f
            topY = gap * 2f
            tableauY = topY + cardH + gap * 3f
        }

        private fun stockRect() = RectF(gap, topY, gap + cardW, topY + cardH)
        private fun wasteRect() = RectF(gap * 2 + cardW, topY, gap * 2 + cardW * 2, topY + cardH)
        /**
         * The four slots are aligned to the right edge: slot 0 starts at width − gap − 4·cardW −
         * 3·gap, and each later slot moves one card plus one gap to the right.
         */
        private fun foundationRect(suit: Int): RectF {
            val left = width - gap - cardW * 4 - gap * 3 + suit * (cardW + gap)
            return RectF(left, topY, left + cardW, topY + cardH)
        }
        /**
         * Each earlier card shifts this one down by 28 dp if face up or 17 dp if face down. Only
         * the last card gets full height; the others get a strip 2 dp taller than their offset, so
         * neighbouring hit areas overlap slightly.
         */
        private fun tableauRect(col: Int, index: Int): RectF {
            val x = gap + col * (cardW + gap)
            var y = tableauY
            val list = tableau[col]
            for (i in 0 until index) y += dp(if (list[i].faceUp) 28f else 17f)
            val h = if (index == list.lastIndex) cardH else dp(if (list[index].faceUp) 30f else 19f)
            return RectF(x, y, x + cardW, y + h)
        }

        /**
         * A card back has a blue fill with a dot in the centre. A selected card has a darker fill
         * and a 2 dp blue border. The label is drawn only when a card is given and not shown as a
         * back.
         */
        private fun drawCard(canvas: Canvas, r: RectF, c: Card?, selected: Boolean = false, back: Boolean = false) {
            paint.color = when { back -> Color.rgb(45, 72, 122); selected -> Color.rgb(38, 60, 91); else -> Color.rgb(235, 238, 242) }
            canvas.drawRoundRect(r, dp(7f), dp(7f), paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(if (selected) 2f else 1f)
            paint.color = if (selected) BLUE else Color.rgb(94, 105, 118)
            canvas.drawRoundRect(r, dp(7f), dp(7f), paint)
            paint.style = Paint.Style.FILL
            if (c != null && !back) {
                text.textSize = max(dp(11f), cardW * 0.25f)
                text.color = if (c.red) Color.rgb(198, 64, 73) else Color.rgb(20, 27, 35)
                canvas.drawText(cardLabel(c), r.left + dp(6f), r.top + dp(18f), text)
            } else if (back) {
                paint.color = Color.rgb(91, 139, 255); canvas.drawCircle(r.centerX(), r.centerY(), min(r.width(), r.height()) * 0.09f, paint)
            }
        }

        /**
         * An empty stock, an empty foundation and an empty column are each drawn as an outline
         * only. A foundation with cards shows its top card through a temporary Card built from the
         * stored count.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            geometry()
            if (stock.isNotEmpty()) drawCard(canvas, stockRect(), null, back = true)
            else { paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(1f); paint.color = STROKE; canvas.drawRoundRect(stockRect(), dp(7f), dp(7f), paint); paint.style = Paint.Style.FILL }
            waste.lastOrNull()?.let { drawCard(canvas, wasteRect(), it, selection == Selection.Waste) }
            for (s in 0..3) {
                val r = foundationRect(s)
                if (foundations[s] > 0) drawCard(canvas, r, Card(foundations[s], s, true))
                else { paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(1f); paint.color = STROKE; canvas.drawRoundRect(r, dp(7f), dp(7f), paint); paint.style = Paint.Style.FILL; text.textSize = max(dp(10f), cardW * 0.22f); text.color = MUTED; canvas.drawText("A${listOf("♠", "♥", "♦", "♣")[s]}", r.left + dp(6f), r.top + dp(18f), text) }
            }
            for (col in 0 until 7) {
                val list = tableau[col]
                if (list.isEmpty()) {
                    val r = RectF(gap + col * (cardW + gap), tableauY, gap + col * (cardW + gap) + cardW, tableauY + cardH)
                    paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(1f); paint.color = STROKE; canvas.drawRoundRect(r, dp(7f), dp(7f), paint); paint.style = Paint.Style.FILL
                } else list.forEachIndexed { index, card ->
                    val r = tableauRect(col, index)
                    // Every card from the selected index down to the bottom of the column is
                    // highlighted.
                    val sel = selection is Selection.Tableau && (selection as Selection.Tableau).col == col && index >= (selection as Selection.Tableau).index
                    drawCard(canvas, r, card, sel, !card.faceUp)
                }
            }
        }

        /**
         * Returns null above the tableau or outside the seven columns. Otherwise it returns the
         * column and the index of the tapped card, or null for the card when the column is empty
         * or the tap lands below the pile. Cards are checked from the bottom of the pile upward,
         * so overlapping strips go to the later card.
         */
        private fun hitTableau(x: Float, y: Float): Pair<Int, Int?>? {
            if (y < tableauY) return null
            // The gap to the right of a column counts as that column; a tap left of the first gap
            // gives a negative value and is rejected.
            val col = floor((x - gap) / (cardW + gap)).toInt()
            if (col !in 0..6) return null
            val list = tableau[col]
            if (list.isEmpty()) return col to null
            for (i in list.indices.reversed()) if (tableauRect(col, i).contains(x, y)) return col to i
            return col to null
        }

        /**
         * Acts only on ACTION_UP, trying targets in order: stock, waste, foundations, tableau. On
         * the tableau a pending selection first tries to move to the tapped column. Failing that,
         * tapping empty space clears the selection, tapping a face-down last card turns it over,
         * and tapping a face-up card selects the run from there down.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action != MotionEvent.ACTION_UP) return true
            geometry()
            val x = event.x; val y = event.y
            if (stockRect().contains(x, y)) { drawStock(); return true }
            // Tapping the waste again toggles its selection off.
            if (wasteRect().contains(x, y) && waste.isNotEmpty()) { selection = if (selection == Selection.Waste) null else Selection.Waste; invalidate(); return true }
            for (s in 0..3) if (foundationRect(s).contains(x, y)) { if (!moveToFoundation(s)) callback("Сюда пока нельзя положить выбранную карту", false); invalidate(); return true }
            val (colIndex, cardIndex) = hitTableau(x, y) ?: return true
            if (selection != null && moveToTableau(colIndex)) { invalidate(); return true }
            if (cardIndex == null) { selection = null; invalidate(); return true }
            val clicked = tableau[colIndex][cardIndex]
            if (!clicked.faceUp) {
                if (cardIndex == tableau[colIndex].lastIndex) { clicked.faceUp = true; callback("Карта открыта", false) }
                selection = null; invalidate(); return true
            }
            selection = if (validSequence(tableau[colIndex].drop(cardIndex))) Selection.Tableau(colIndex, cardIndex) else null
            invalidate()
            return true
        }

        private fun dp(v: Float) = v * resources.displayMetrics.density
    }

    /**
     * A flying game with a single pipe pair that is moved back to the right after it leaves the
     * screen. A frame runnable posted with postOnAnimation advances physics and redraws while the
     * view is attached. Speeds and sizes are given in dp and multiplied by density.
     */
    private class FlightView(
        activity: Activity,
        private val callback: (Int, Boolean) -> Unit
    ) : View(activity) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
        private var birdY = 0f
        private var birdV = 0f
        private var pipeX = 0f
        private var gapY = 0f
        private var score = 0
        private var started = false
        private var over = false
        /**
         * Whether the current pipe pair has already added a point.
         */
        private var passed = false
        private var lastFrameNs = 0L
        /**
         * The first frame after attach has dt 0 because lastFrameNs is reset. dt is capped at
         * 0.034 s, so a 100 ms stall moves the bird only as far as 34 ms would.
         */
        private val frame = object : Runnable { override fun run() {
            val now = System.nanoTime(); if (lastFrameNs == 0L) lastFrameNs = now
            val dt = ((now - lastFrameNs) / 1_000_000_000f).coerceIn(0f, 0.034f); lastFrameNs = now
            step(dt); invalidate(); if (isAttachedToWindow) postOnAnimation(this)
        } }
        init { setBackgroundColor(Color.rgb(8, 16, 28)); isClickable = true }
        /**
         * removeCallbacks before posting ensures only one frame loop runs after a re-attach.
         */
        override fun onAttachedToWindow() { super.onAttachedToWindow(); lastFrameNs = 0L; removeCallbacks(frame); postOnAnimation(frame) }
        override fun onDetachedFromWindow() { removeCallbacks(frame); super.onDetachedFromWindow() }
        /**
         * Positions depend on width and height, so any resize starts a new unstarted round.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w, h, oldw, oldh); reset(false) }

        /**
         * The bird and the gap centre start at 48% of the height, and the pipe starts 70 dp past
         * the right edge. withFlap true marks the round as started at once.
         */
        private fun reset(withFlap: Boolean) {
            val d = resources.displayMetrics.density
            birdY = height * 0.48f; birdV = 0f; pipeX = width + 70f * d; gapY = height * 0.48f; started = withFlap; over = false; score = 0; passed = false
            callback(score, false); invalidate()
        }

        /**
         * After a crash a tap first resets the round, then every tap sets an upward velocity of
         * 405 dp/s.
         */
        private fun flap() {
            val d = resources.displayMetrics.density
            if (over) reset(true)
            started = true
            birdV = -405f * d
        }

        /**
         * Velocity is updated before position on each step. The score rises once per pipe, when
         * the pipe's right edge passes the bird's centre x.
         */
        private fun step(dt: Float) {
            if (!started || over || width <= 0 || height <= 0) return
            val d = resources.displayMetrics.density
            val gravity = 1040f * d
            val pipeSpeed = 126f * d
            val birdX = width * 0.29f
            val birdRadius = 12f * d
            val pipeW = 56f * d
            val gap = min(150f * d, height * 0.37f)
            birdV += gravity * dt
            birdY += birdV * dt
            pipeX -= pipeSpeed * dt
            if (!passed && pipeX + pipeW < birdX) { passed = true; score++; callback(score, false) }
            if (pipeX + pipeW < -8f * d) {
                // nextInt's upper bound is exclusive, so the pipe reappears 20 to 94 dp past the
                // right edge.
                pipeX = width + Random.nextInt(20, 95) * d
                // The gap centre is drawn from 30–70% of the height and clamped so the gap keeps a
                // margin. At height 1600 and density 3: gap min(450, 592) = 450, margin 270 + 108
                // = 378, clamp range 378..1222.
                val margin = gap * 0.60f + 36f * d
                gapY = (height * (0.30f + Random.nextFloat() * 0.40f)).coerceIn(margin, height - margin)
                passed = false
            }
            val top = RectF(pipeX, 0f, pipeX + pipeW, gapY - gap / 2f)
            val bottom = RectF(pipeX, gapY + gap / 2f, pipeX + pipeW, height.toFloat())
            // Pipes are tested against 78% of the drawn radius, which is a more forgiving hitbox;
            // the top and bottom edges use the full radius.
            val hit = circleRectHit(birdX, birdY, birdRadius * 0.78f, top) ||
                circleRectHit(birdX, birdY, birdRadius * 0.78f, bottom) ||
                birdY - birdRadius < 0f || birdY + birdRadius > height
            if (hit) { over = true; callback(score, true) }
        }

        /**
         * Clamping the centre into the rect gives the closest point; squared distances are
         * compared to avoid a square root.
         */
        private fun circleRectHit(cx: Float, cy: Float, r: Float, rect: RectF): Boolean {
            val nx = cx.coerceIn(rect.left, rect.right)
            val ny = cy.coerceIn(rect.top, rect.bottom)
            val dx = cx - nx; val dy = cy - ny
            return dx * dx + dy * dy <= r * r
        }

        /**
         * actionMasked with ACTION_DOWN matches only the first finger, so extra fingers
         * (ACTION_POINTER_DOWN) do not flap.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) { flap(); return true }
            return true
        }

        /**
         * Uses the same dp constants as step so the drawn shapes match the collision shapes.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val d = resources.displayMetrics.density
            val birdX = width * 0.29f
            val birdRadius = 12f * d
            val pipeW = 56f * d
            val gap = min(150f * d, height * 0.37f)
            // Stars.
            paint.style = Paint.Style.FILL
            // Star positions come from the index by modular arithmetic, so they stay in place on
            // every frame without stored state.
            for (i in 0 until 22) {
                val x = (i * 97 + 31) % 101 / 101f * width
                val y = (i * 53 + 17) % 97 / 97f * height
                paint.color = if (i % 6 == 0) Color.argb(110, 216, 183, 124) else Color.argb(80, 92, 157, 238)
                canvas.drawCircle(x, y, d * if (i % 5 == 0) 1.2f else 0.65f, paint)
            }
            // The drawn pipes reach 12 dp beyond the top and bottom edges so their rounded corners
            // stay off screen.
            val top = RectF(pipeX, -12f * d, pipeX + pipeW, gapY - gap / 2f)
            val bottom = RectF(pipeX, gapY + gap / 2f, pipeX + pipeW, height + 12f * d)
            paint.color = Color.rgb(25, 64, 103)
            canvas.drawRoundRect(top, 9f * d, 9f * d, paint)
            canvas.drawRoundRect(bottom, 9f * d, 9f * d, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.2f * d; paint.color = Color.rgb(98, 160, 229)
            canvas.drawRoundRect(top, 9f * d, 9f * d, paint)
            canvas.drawRoundRect(bottom, 9f * d, 9f * d, paint)
            paint.style = Paint.Style.FILL; paint.color = Color.argb(45, 94, 157, 238)
            // A translucent highlight stripe covers 62% to 78% of the pipe width.
            canvas.drawRect(top.left + pipeW * 0.62f, top.top, top.left + pipeW * 0.78f, top.bottom, paint)
            canvas.drawRect(bottom.left + pipeW * 0.62f, bottom.top, bottom.left + pipeW * 0.78f, bottom.bottom, paint)
            // Bird.
            paint.color = Color.rgb(229, 194, 132)
            canvas.drawCircle(birdX, birdY, birdRadius, paint)
            paint.color = Color.rgb(86, 148, 224); canvas.drawOval(RectF(birdX - birdRadius * 0.95f, birdY - birdRadius * 0.20f, birdX + birdRadius * 0.18f, birdY + birdRadius * 0.68f), paint)
            paint.color = Color.rgb(247, 230, 195); canvas.drawCircle(birdX + birdRadius * 0.38f, birdY - birdRadius * 0.25f, birdRadius * 0.22f, paint)
            paint.color = Color.rgb(21, 31, 43); canvas.drawCircle(birdX + birdRadius * 0.43f, birdY - birdRadius * 0.26f, birdRadius * 0.085f, paint)
            paint.color = Color.rgb(241, 120, 93); canvas.drawOval(RectF(birdX + birdRadius * 0.72f, birdY - birdRadius * 0.05f, birdX + birdRadius * 1.25f, birdY + birdRadius * 0.22f), paint)
            // Score text.
            textPaint.color = WHITE; textPaint.textSize = resources.displayMetrics.scaledDensity * 28f
            canvas.drawText(score.toString(), width / 2f, 44f * d, textPaint)
            // Before the first tap a hint is shown; after a crash a dimmed panel asks for another
            // tap.
            if (!started) {
                textPaint.color = MUTED; textPaint.textSize = resources.displayMetrics.scaledDensity * 12f
                canvas.drawText("тапни, чтобы взлететь", width / 2f, height * 0.70f, textPaint)
            } else if (over) {
                paint.color = Color.argb(145, 7, 12, 20)
                canvas.drawRoundRect(RectF(width * 0.15f, height * 0.39f, width * 0.85f, height * 0.61f), 18f * d, 18f * d, paint)
                textPaint.color = WHITE; textPaint.textSize = resources.displayMetrics.scaledDensity * 20f
                canvas.drawText("Ещё раз?", width / 2f, height * 0.48f, textPaint)
                textPaint.color = MUTED; textPaint.textSize = resources.displayMetrics.scaledDensity * 11f
                canvas.drawText("тапни по экрану", width / 2f, height * 0.54f, textPaint)
            }
        }
    }
}
