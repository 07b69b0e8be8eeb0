/*
 * Builds two full-screen casual games from plain Android views and opens each through
 * FullScreenHost. In the Sudoku, a grid of single-digit EditText cells is filled from a randomly
 * shuffled solved board, and the difficulty is stored in the "tm_games" shared preferences. Its
 * state lives in local variables that nested functions and click listeners capture and replace on
 * every new puzzle. The platformer is a custom View that runs its own physics and drawing loop and
 * reports score changes through a callback that updates a status label. Shared helpers style views
 * and convert dp to pixels.
 */
package ru.cyrivo.app.ui

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.sqrt
import kotlin.random.Random

/** Лёгкие спокойные игры. */
object MindfulGames {
    private val BG = Color.rgb(11, 15, 20)
    private val SURFACE = Color.rgb(18, 24, 33)
    private val ELEVATED = Color.rgb(24, 32, 42)
    private val STROKE = Color.rgb(52, 66, 82)
    private val WHITE = Color.rgb(244, 246, 248)
    private val MUTED = Color.rgb(139, 150, 165)
    private val BLUE = Color.rgb(92, 139, 255)
    private val TEAL = Color.rgb(49, 195, 179)
    private val CORAL = Color.rgb(217, 101, 101)
    private val SUN = Color.rgb(255, 180, 92)

    fun showSudoku(activity: Activity) {
        val prefs = activity.getSharedPreferences("tm_games", Activity.MODE_PRIVATE)
        // Any failure, such as a stored name that no longer matches an enum entry, falls back to
        // MEDIUM instead of crashing.
        var difficulty = runCatching {
            SudokuDifficulty.valueOf(prefs.getString("sudoku_difficulty", SudokuDifficulty.MEDIUM.name)!!)
        }.getOrDefault(SudokuDifficulty.MEDIUM)

        // buildPuzzle replaces both arrays. clues holds the whole solution, not only the given
        // digits, and fixed marks which cells show it.
        var clues = IntArray(81)
        var fixed = BooleanArray(81)
        val cells = mutableListOf<EditText>()
        val root = gameRoot(activity)
        val title = label(activity, "СУДОКУ", 25, true, WHITE).apply { gravity = Gravity.CENTER }
        val status = label(activity, "", 13, false, MUTED)
        val chooser = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(activity, 12), 0, dp(activity, 12))
        }
        val grid = GridLayout(activity).apply {
            columnCount = 9
            rowCount = 9
            useDefaultMargins = false
        }
        val difficultyButtons = mutableMapOf<SudokuDifficulty, TextView>()

        // Fails on the first empty or non-numeric cell, a digit outside 1..9, or a changed given.
        // Then every row, column and box must hold nine distinct values, which with digits 1..9
        // means exactly 1..9. Any correct completion passes, even one that differs from the
        // generated solution.
        fun validCompletedBoard(): Boolean {
            val values = IntArray(81)
            for (i in 0 until 81) {
                val v = cells[i].text.toString().toIntOrNull() ?: return false
                if (v !in 1..9) return false
                values[i] = v
                if (fixed[i] && v != clues[i]) return false
            }
            fun groupValid(indices: List<Int>): Boolean = indices.map { values[it] }.toSet().size == 9
            for (r in 0 until 9) if (!groupValid((0..8).map { r * 9 + it })) return false
            for (c in 0 until 9) if (!groupValid((0..8).map { it * 9 + c })) return false
            for (br in 0 until 3) for (bc in 0 until 3) {
                if (!groupValid(buildList {
                        // Box br=1, bc=2, r=0, c=0 gives (3)*9+6 = 33, the top-left cell of the
                        // middle-right box.
                        for (r in 0 until 3) for (c in 0 until 3) add((br * 3 + r) * 9 + bc * 3 + c)
                    })) return false
            }
            return true
        }

        // The base pattern (r*3 + r/3 + c) % 9 is always a valid grid. Row 0 starts at 0, row 1 at
        // 3, row 2 at 6 and row 3 at 1, so each box covers all nine values. Relabeling digits,
        // shuffling rows inside bands and shuffling bands all keep it valid, and the same holds
        // for columns.
        fun createSolved(): IntArray {
            val digits = (1..9).shuffled()
            // This builds a permutation of 0..8 that keeps rows of one band together. Bands
            // [2,0,1] with inner orders could give [7,6,8,1,0,2,4,5,3].
            val rows = listOf(0, 1, 2).shuffled().flatMap { band -> listOf(0, 1, 2).shuffled().map { band * 3 + it } }
            val cols = listOf(0, 1, 2).shuffled().flatMap { stack -> listOf(0, 1, 2).shuffled().map { stack * 3 + it } }
            return IntArray(81) { i ->
                val r = rows[i / 9]
                val c = cols[i % 9]
                digits[(r * 3 + r / 3 + c) % 9]
            }
        }

        fun buildPuzzle() {
            val solution = createSolved()
            // The first difficulty.blanks indices of a shuffled 0..80 are distinct, so exactly
            // that many cells start empty and all others are givens.
            val blanks = (0 until 81).shuffled().take(difficulty.blanks).toSet()
            clues = solution.copyOf()
            fixed = BooleanArray(81) { !blanks.contains(it) }
            grid.removeAllViews(); cells.clear()
            // The 28dp is the root's horizontal padding and the 18dp covers cell margins. With
            // density 1 and a 360px width, (332-18)/9 = 34, which sits at the lower clamp.
            val availableWidth = activity.resources.displayMetrics.widthPixels - dp(activity, 28)
            val cellSize = ((availableWidth - dp(activity, 18)) / 9).coerceIn(dp(activity, 34), dp(activity, 50))
            for (i in 0 until 81) {
                val r = i / 9
                val c = i % 9
                // Boxes alternate in a checkerboard: box (0,0) is dark and box (0,1) is light.
                val boxDark = (r / 3 + c / 3) % 2 == 0
                val isFixed = fixed[i]
                val cell = EditText(activity).apply {
                    gravity = Gravity.CENTER
                    textSize = 18f
                    typeface = if (isFixed) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                    setTextColor(if (isFixed) WHITE else BLUE)
                    setHintTextColor(MUTED)
                    inputType = InputType.TYPE_CLASS_NUMBER
                    // Together with number input, this allows one character per cell. A typed 0
                    // gets through here but fails validation.
                    filters = arrayOf(InputFilter.LengthFilter(1))
                    background = rounded(if (boxDark) ELEVATED else SURFACE, if (isFixed) STROKE else BLUE)
                    setPadding(0, 0, 0, 0)
                    // Disabled givens cannot be edited. Free cells start empty so the check can
                    // count them.
                    if (isFixed) { setText(solution[i].toString()); isEnabled = false; alpha = 0.96f }
                    else { setText(""); isEnabled = true }
                }
                cells.add(cell)
                val params = GridLayout.LayoutParams().apply {
                    width = cellSize; height = cellSize
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED)
                    // A 2dp left or top gap at box boundaries, against 1dp elsewhere, draws the
                    // thicker 3x3 separators.
                    val l = if (c % 3 == 0) dp(activity, 2) else dp(activity, 1)
                    val t = if (r % 3 == 0) dp(activity, 2) else dp(activity, 1)
                    setMargins(l, t, 0, 0)
                }
                grid.addView(cell, params)
            }
            status.setTextColor(MUTED)
            status.text = "${difficulty.label} · ${difficulty.blanks} пустых клеток · без таймера"
        }
        // Only entries already in difficultyButtons are styled, so this must run after the chooser
        // loop fills the map.
        fun renderDifficultyButtons() {
            difficultyButtons.forEach { (d, view) ->
                val active = d == difficulty
                view.setTextColor(if (active) WHITE else MUTED)
                view.background = rounded(if (active) BLUE else ELEVATED, if (active) null else STROKE, radius = dp(activity, 14))
            }
        }
        root.addView(title); root.addView(chooser)
        root.addView(status, lp().apply { bottomMargin = dp(activity, 10) })
        root.addView(grid, LinearLayout.LayoutParams(-1, -2))
        val bottom = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(activity, 14), 0, 0) }
        val check = button(activity, "Проверить")
        val fresh = button(activity, "Новая")
        bottom.addView(check, LinearLayout.LayoutParams(0, dp(activity, 50), 1f).apply { marginEnd = dp(activity, 5) })
        bottom.addView(fresh, LinearLayout.LayoutParams(0, dp(activity, 50), 1f).apply { marginStart = dp(activity, 5) })
        root.addView(bottom)
        // A tap stores the choice, restyles the chooser and builds a fresh puzzle, which discards
        // any digits already entered.
        for (d in SudokuDifficulty.entries) {
            TextView(activity).apply {
                text = d.label
                textSize = 13f
                gravity = Gravity.CENTER
                typeface = Typeface.DEFAULT_BOLD
                isClickable = true
                setOnClickListener { difficulty = d; prefs.edit().putString("sudoku_difficulty", d.name).apply(); renderDifficultyButtons(); buildPuzzle() }
            }.also { difficultyButtons[d] = it; chooser.addView(it, LinearLayout.LayoutParams(0, dp(activity, 44), 1f).apply { marginStart = dp(activity, 4); marginEnd = dp(activity, 4) }) }
        }
        check.setOnClickListener {
            // Empty cells are counted first, so full validation runs only on a completely filled
            // board.
            val empty = cells.count { it.text.isNullOrBlank() }
            if (empty > 0) { status.setTextColor(MUTED); status.text = "Осталось пустых клеток: $empty · сложность остаётся ${difficulty.label.lowercase()}" }
            else if (validCompletedBoard()) { status.setTextColor(TEAL); status.text = "Готово · ${difficulty.label}. Можно остановиться или начать новую сетку." }
            else { status.setTextColor(CORAL); status.text = "Есть ошибка. Исправляй на той же сложности: ${difficulty.label.lowercase()}." }
        }
        fresh.setOnClickListener { buildPuzzle() }
        // Runs after the chooser exists, and the first puzzle is built before the screen is shown.
        renderDifficultyButtons()
        buildPuzzle(); FullScreenHost.show(activity, root, "Судоку")
    }

    fun showPlatformer(activity: Activity) {
        val root = gameRoot(activity)
        val status = label(activity, "Высота 0", 13, false, MUTED)
        root.addView(label(activity, "ОРБИТА", 25, true, WHITE).apply { gravity = Gravity.CENTER })
        root.addView(status)
        // The callback receives (score, over, boost). over takes priority over boost for both the
        // colour and the text.
        val game = OrbitView(activity) { score, over, boost ->
            status.setTextColor(
                when {
                    over -> CORAL
                    boost -> SUN
                    else -> MUTED
                },
            )
            status.text =
                when {
                    over ->
                        "Падение · высота $score · тап по полю — новая попытка"
                    boost -> "Высота $score · импульс!"
                    else ->
                        "Высота $score · подъём без верхнего лимита"
                }
        }
        // A height of 0 with weight 1 gives the game view all the vertical space left below the
        // labels.
        root.addView(game, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(activity, 10) })
        FullScreenHost.show(activity, root, "Орбита")
    }

    private fun gameRoot(a: Activity): LinearLayout = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(a, 14), dp(a, 10), dp(a, 14), dp(a, 12)); setBackgroundColor(BG) }
    private fun label(a: Activity, v: String, sp: Int, b: Boolean, c: Int) = TextView(a).apply { text = v; textSize = sp.toFloat(); setTextColor(c); if (b) typeface = Typeface.DEFAULT_BOLD }
    private fun button(a: Activity, v: String) = TextView(a).apply { text = v; textSize = 14f; setTextColor(WHITE); gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD; background = rounded(ELEVATED, STROKE, radius = dp(a, 14)); isClickable = true }
    private fun rounded(fill: Int, stroke: Int?, radius: Int = 0) = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; setColor(fill); cornerRadius = radius.toFloat(); if (stroke != null) setStroke(1, stroke) }
    private fun lp() = LinearLayout.LayoutParams(-1, -2)
    /**
     * The product is truncated toward zero, so 1.5 dp at density 1 becomes 1 px.
     */
    private fun dp(a: Activity, value: Int): Int = (value * a.resources.displayMetrics.density).toInt()


    /** Простой изолированный platformer: тапом двигаем фигуру влево/вправо. */
    private class OrbitView(activity: Activity, private val onState: (Int, Boolean, Boolean) -> Unit) : View(activity) {
        // x and y are the top-left corner and w the width, in pixels. vx is horizontal speed in
        // px/s, with 0 meaning static. id identifies the platform for scoring, and boost and
        // fragile are fixed when it is created.
        private data class Platform(val id: Int, var x: Float, var y: Float, var w: Float, var vx: Float, val boost: Boolean, val fragile: Boolean)
        private var platforms = mutableListOf<Platform>()
        private var nextId = 1
        // Only the first landing on a given platform scores. Bouncing again on the same one keeps
        // its id and adds nothing.
        private var lastPlatformId = -1
        private var playerX = 0f; private var playerY = 0f; private var vy = 0f; private var targetX = 0f
        // initialized is set once, so later size changes do not restart the round.
        private var score = 0; private var initialized = false; private var lastTime = 0L; private var over = false
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val radius get() = dp(11f)
        init { setBackgroundColor(SURFACE); isClickable = true }

        // difficulty rises linearly from 0 at score 0 to 1 at score 60. pace rises from 1.0 to 1.5
        // at score 50.
        private fun difficulty(): Float = (score.coerceAtMost(60) / 60f)
        private fun pace(): Float = 1f + score.coerceAtMost(50) * 0.010f

        // The width range shrinks from 0.18–0.34 of the view width to 0.125–0.235 at full
        // difficulty, with a 48dp floor. For width 1080 and d=0 it is nextInt(194, 367). maxW is
        // at least minW+2 so the range is never empty.
        private fun randomPlatform(y: Float): Platform {
            val d = difficulty()
            val minFrac = 0.180f - 0.055f * d
            val maxFrac = 0.340f - 0.105f * d
            val minW = (width * minFrac).toInt().coerceAtLeast(dp(48f).toInt())
            val maxW = (width * maxFrac).toInt().coerceAtLeast(minW + 2)
            val w = Random.nextInt(minW, maxW).toFloat()
            val x = Random.nextFloat() * (width - w).coerceAtLeast(1f)

            // Первые секунды остаются безопасными; потом появляются ловушки и опоры в движении.
            val movingChance = if (score < 5) 0f else (0.120f + 0.60f * d).coerceAtMost(0.72f)
            val moving = Random.nextFloat() < movingChance
            // Moving platforms travel 34dp/s at the start, rising to 126dp/s at full difficulty.
            val speed = dp(34f + 92f * d)
            val vx = if (moving) (if (Random.nextBoolean()) 1 else -1) * speed else 0f
            // The boost chance drops from 0.11 to 0.085. Fragile platforms appear from score 12 at
            // 0.08 and gain 0.006 per point, capped at 0.34. They never also boost.
            val boost = score > 2 && Random.nextFloat() < (0.110f - 0.025f * d)
            val fragile = score >= 12 && !boost && Random.nextFloat() <
                (0.080f + (score - 12) * 0.006f).coerceAtMost(0.34f)
            return Platform(nextId++, x, y, w, vx, boost, fragile)
        }

        // Vertical gaps run 74–107dp at difficulty 0 and 79–110dp at full difficulty, since the
        // upper bound of nextInt is exclusive.
        private fun nextGap(): Float {
            val d = difficulty()
            val minGap = (74f + 5f * d).toInt()
            val maxGap = (108f + 3f * d).toInt().coerceAtLeast(minGap + 1)
            return dp(Random.nextInt(minGap, maxGap).toFloat())
        }
        // Places a centred, static start platform at 82% of the height. The player starts just
        // above it with an upward launch of 510dp/s, and nine random platforms are stacked above.
        private fun reset() {
            platforms.clear(); score = 0; over = false; lastPlatformId = -1; nextId = 1
            val startW = width * 0.34f
            platforms.add(Platform(nextId++, width * 0.5f - startW / 2f, height * 0.82f, startW, 0f, false, false))
            var y = height * 0.70f
            repeat(9) { platforms.add(randomPlatform(y)); y -= nextGap() }
            playerX = width * 0.5f; playerY = height * 0.78f; targetX = playerX; vy = -dp(510f); lastTime = System.nanoTime(); onState(0, false, false); invalidate()
        }
        // reset needs a real width and height, so the first round starts only once the view has
        // been measured.
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { if (w > 0 && h > 0 && !initialized) { initialized = true; reset() } }
        override fun onDraw(c: Canvas) {
            super.onDraw(c); if (!initialized) return
            // dt is capped at 32ms so a stalled frame cannot move the ball through platforms or
            // off the screen in one step.
            val now = System.nanoTime(); val dt = if (lastTime == 0L) 0.016f else ((now - lastTime) / 1_000_000_000f).coerceIn(0f, 0.032f); lastTime = now
            if (!over) {
                // Eases toward the touch target. At dt = 16ms the ball covers about 17.6% of the
                // remaining distance.
                playerX += (targetX - playerX) * (11f * dt).coerceAtMost(1f)
                val oldY = playerY
                val pace = pace()
                // Gravity is 1120dp/s², scaled by pace, so falls get faster as the score grows.
                vy += dp(1120f * pace) * dt
                playerY += vy * dt
                // Moving platforms are clamped at the view edges and their direction is flipped,
                // which makes them bounce back and forth.
                for (p in platforms) if (p.vx != 0f) { p.x += p.vx * dt; if (p.x <= 0f) { p.x = 0f; p.vx = kotlin.math.abs(p.vx) }; if (p.x + p.w >= width) { p.x = width - p.w; p.vx = -kotlin.math.abs(p.vx) } }
                // Landing is checked only while falling. The swept test between the old and new
                // bottom of the ball stops a fast fall from skipping over a thin platform, and
                // minByOrNull picks the highest one crossed.
                if (vy > 0f) {
                    val oldBottom = oldY + radius
                    val newBottom = playerY + radius
                    val landing = platforms.filter { p ->
                        oldBottom <= p.y && newBottom >= p.y && playerX + radius >= p.x && playerX - radius <= p.x + p.w
                    }.minByOrNull { it.y }
                    if (landing != null) {
                        playerY = landing.y - radius
                        val newLanding = landing.id != lastPlatformId
                        lastPlatformId = landing.id
                        if (newLanding) score++
                        val boost = landing.boost && newLanding
                        // Темп берётся уже с учётом нового счёта.
                        vy = -dp(if (boost) 720f * sqrt(pace()) else 525f * sqrt(pace()))
                        // The ball still bounces off a fragile platform, which then vanishes and
                        // cannot be reused.
                        if (newLanding && landing.fragile) platforms.remove(landing)
                        if (newLanding) onState(score, false, boost)
                    }
                }
                // When the ball rises above 38% of the height, the ball and all platforms shift
                // down by the same amount. This is how climbing is shown.
                val ceiling = height * 0.38f
                if (playerY < ceiling) { val shift = ceiling - playerY; playerY += shift; for (p in platforms) p.y += shift }
                // Platforms more than 60dp below the view are dropped, and new ones are added
                // above the highest until there are 11 again.
                platforms.removeAll { it.y > height + dp(60f) }
                while (platforms.size < 11) { val top = platforms.minOfOrNull { it.y } ?: 0f; platforms.add(randomPlatform(top - nextGap())) }
                // Falling 40dp below the bottom ends the round. The update stops and the last
                // frame stays on screen.
                if (playerY > height + dp(40f)) { over = true; onState(score, true, false) }
            }
            // Five faint horizontal lines split the view into six bands as a backdrop.
            paint.strokeWidth = dp(1f); for (i in 1 until 6) { paint.color = Color.rgb(28, 36, 47); val y = height * i / 6f; c.drawLine(0f, y, width.toFloat(), y, paint) }
            for (p in platforms) {
                paint.color = when {
                    p.boost -> SUN
                    p.fragile -> CORAL
                    p.vx != 0f -> TEAL
                    else -> Color.rgb(70, 86, 105)
                }
                c.drawRoundRect(RectF(p.x, p.y, p.x + p.w, p.y + dp(8f)), dp(4f), dp(4f), paint)
            }
            // The next frame is requested only while playing, so the draw loop stops when the
            // round is over.
            paint.color = if (over) CORAL else BLUE; c.drawCircle(playerX, playerY, radius, paint); if (!over) postInvalidateOnAnimation()
        }
        override fun onTouchEvent(e: MotionEvent): Boolean {
            // After a game over, the next touch-down restarts the round instead of steering.
            if (e.action == MotionEvent.ACTION_DOWN && over) { reset(); return true }
            if (e.action == MotionEvent.ACTION_DOWN || e.action == MotionEvent.ACTION_MOVE) {
                // The target is clamped so the whole ball stays inside the view. Every event is
                // consumed.
                targetX = e.x.coerceIn(radius, (width - radius).toFloat())
                return true
            }
            return true
        }
        private fun dp(v: Float) = resources.displayMetrics.density * v
    }
    /**
     * The three levels leave 47, 35 and 26 givens on the board.
     */
    private enum class SudokuDifficulty(
        val label: String,
        /** Больше пустых клеток = меньше открытых подсказок = честно сложнее. */
        val blanks: Int,
    ) {
        EASY("Легко", 34),
        MEDIUM("Средне", 46),
        HARD("Сложно", 55),
    }
}
