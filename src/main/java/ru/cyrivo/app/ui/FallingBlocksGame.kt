/*
 * Builds a full-screen falling-block puzzle: show stacks a title, a status line and the board
 * view, then hands them to FullScreenHost together with the board's start and stop. The board view
 * keeps a 10×20 grid of piece type indices, the active piece and the next type. A main-thread
 * Handler runnable drops the piece one row per tick and locks it once it can no longer fall.
 * Locking writes the piece into the grid, clears full rows, adds score, spawns the next piece and
 * reports score, lines, level and game-over to the status line. Touch gestures move, hard-drop or
 * rotate the piece, and a double tap after game over starts a new game.
 */
package ru.cyrivo.app.ui

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.random.Random

object FallingBlocksGame {
  private val BG = Color.rgb(8, 14, 23)
  private val PANEL = Color.rgb(13, 24, 38)
  private val WHITE = Color.rgb(242, 241, 237)
  private val MUTED = Color.rgb(145, 161, 181)
  private val BLUE = Color.rgb(69, 157, 255)
  private val GOLD = Color.rgb(236, 194, 105)
  private val TEAL = Color.rgb(74, 201, 184)

  fun show(activity: Activity) {
    val root = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(BG)
      setPadding(activity.dp(10), activity.dp(8), activity.dp(10), activity.dp(8))
    }
    val status = TextView(activity).apply {
      textSize = 13f
      setTextColor(MUTED)
      typeface = Typeface.DEFAULT_BOLD
      includeFontPadding = false
    }
    // Called from start, resetGame, lockPiece and on a blocked spawn, so the status text always
    // follows the latest score and game-over state.
    val board = FallingBlocksView(activity) { score, lines, level, gameOver ->
      status.text = if (gameOver) {
        "Игра окончена · $score очков · тапни дважды для новой попытки"
      } else {
        "Счёт $score · линии $lines · уровень $level"
      }
      status.setTextColor(if (gameOver) GOLD else WHITE)
    }
    root.addView(TextView(activity).apply {
      text = "БЛОКИ"
      textSize = 22f
      setTextColor(WHITE)
      typeface = Typeface.DEFAULT_BOLD
      gravity = Gravity.CENTER
      includeFontPadding = false
      setPadding(0, 0, 0, activity.dp(6))
    })
    status.gravity = Gravity.CENTER
    root.addView(status)
    // Width -1 is MATCH_PARENT; a height of 0 with weight 1 gives the board all vertical space
    // left below the title and status.
    root.addView(board, LinearLayout.LayoutParams(-1, 0, 1f))
    FullScreenHost.show(activity, root, "Блоки", { board.start() }, { board.stop() })
  }

  /**
   * Converts dp to pixels and truncates, e.g. 10 dp at density 2.75 gives 27.5, which becomes 27.
   */
  private fun Activity.dp(v: Int) = (v * resources.displayMetrics.density).toInt()

  private class FallingBlocksView(
    activity: Activity,
    private val onState: (score: Int, lines: Int, level: Int, gameOver: Boolean) -> Unit,
  ) : View(activity) {
    private val handler = Handler(Looper.getMainLooper())
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      color = Color.rgb(29, 47, 69)
      strokeWidth = resources.displayMetrics.density * 0.55f
    }
    private val cols = 10
    private val rows = 20
    // Indexed [row][column] with row 0 at the top; each cell holds the type index (0–6) of the
    // piece locked there, or -1 when empty.
    private val board = Array(rows) { IntArray(cols) { -1 } }
    // A placeholder with y = -1, which lets start recognise a board where nothing has been spawned
    // yet.
    private var current = Piece(type = 0, rotation = 0, x = 3, y = -1)
    private var nextType = Random.nextInt(7)
    private var score = 0
    private var lines = 0
    private var running = false
    private var gameOver = false
    // Time of the previous tap after game over, used to detect a double tap.
    private var lastTapAt = 0L
    // Position and time of ACTION_DOWN, compared on ACTION_UP to classify the gesture.
    private var downX = 0f
    private var downY = 0f
    private var downAt = 0L
    // Indexed by piece type, in the same order as baseShapes.
    private val colors = intArrayOf(
      Color.rgb(67, 176, 255),
      Color.rgb(237, 193, 103),
      Color.rgb(76, 201, 184),
      Color.rgb(103, 128, 255),
      Color.rgb(232, 139, 87),
      Color.rgb(111, 182, 255),
      Color.rgb(201, 170, 112),
    )
    // Each shape lists four cells inside a 4×4 box; index 1 is the square, which rotatedCells
    // never turns.
    private val baseShapes = arrayOf(
      arrayOf(Cell(0, 1), Cell(1, 1), Cell(2, 1), Cell(3, 1)),
      arrayOf(Cell(1, 0), Cell(2, 0), Cell(1, 1), Cell(2, 1)),
      arrayOf(Cell(1, 0), Cell(0, 1), Cell(1, 1), Cell(2, 1)),
      arrayOf(Cell(0, 0), Cell(1, 0), Cell(1, 1), Cell(2, 1)),
      arrayOf(Cell(1, 0), Cell(2, 0), Cell(0, 1), Cell(1, 1)),
      arrayOf(Cell(0, 0), Cell(0, 1), Cell(1, 1), Cell(2, 1)),
      arrayOf(Cell(2, 0), Cell(0, 1), Cell(1, 1), Cell(2, 1)),
    )
    // One gravity step per run. It reposts itself with the current dropDelay, so a level gained
    // while locking speeds up the very next step.
    private val tick = object : Runnable {
      override fun run() {
        if (!running || gameOver) return
        if (!tryMove(0, 1)) lockPiece()
        invalidate()
        if (running && !gameOver) handler.postDelayed(this, dropDelay())
      }
    }

    init {
      setBackgroundColor(PANEL)
      isClickable = true
    }

    // Spawns only on an untouched board, so a resumed game keeps its piece. The earlier tick is
    // removed so two drop chains never run. onState is called even when nothing starts, so the
    // status still shows a finished game.
    fun start() {
      if (!running && !gameOver) {
        running = true
        if (score == 0 && lines == 0 && current.y < 0) spawnPiece()
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, dropDelay())
      }
      onState(score, lines, level(), gameOver)
    }

    fun stop() {
      running = false
      // Clearing every pending message also cancels the scheduled tick.
      handler.removeCallbacksAndMessages(null)
    }

    private fun resetGame() {
      // Empties the grid in place and restarts play immediately with running set to true.
      for (y in 0 until rows) for (x in 0 until cols) board[y][x] = -1
      score = 0
      lines = 0
      gameOver = false
      running = true
      nextType = Random.nextInt(7)
      spawnPiece()
      handler.removeCallbacks(tick)
      handler.postDelayed(tick, dropDelay())
      onState(score, lines, level(), false)
      invalidate()
    }

    // One level per 8 cleared lines, e.g. 17 lines give level 3.
    private fun level() = 1 + (lines / 8)
    // Drops 62 ms per level from 720 ms, with a floor of 170 ms: level 3 gives 596 ms, and level
    // 10 would give 162 ms, which is raised to 170.
    private fun dropDelay() = (720L - (level() - 1) * 62L).coerceAtLeast(170L)

    // The new piece appears at column 3, row -1. If it overlaps locked cells straight away, the
    // game ends.
    private fun spawnPiece() {
      current = Piece(nextType, 0, 3, -1)
      nextType = Random.nextInt(7)
      if (collides(current, dx = 0, dy = 0, rotation = current.rotation)) {
        gameOver = true
        running = false
        handler.removeCallbacks(tick)
        onState(score, lines, level(), true)
      }
    }

    // Each quarter turn maps (x, y) to (3 − y, x) inside the 4×4 box. The result is then shifted
    // so the smallest x and y are 0, which anchors the piece at its top-left. For example, the
    // flat bar (0,1)…(3,1) becomes (2,0)…(2,3), which is normalised to the upright bar
    // (0,0)…(0,3).
    private fun rotatedCells(type: Int, rotation: Int): List<Cell> {
      var cells = baseShapes[type]
      // The square piece looks the same in every rotation.
      if (type == 1) return cells.toList()
      // Masking with 3 keeps any rotation count between 0 and 3 turns.
      repeat(rotation and 3) {
        cells = cells.map { Cell(3 - it.y, it.x) }.toTypedArray()
      }
      val minX = cells.minOf { it.x }
      val minY = cells.minOf { it.y }
      return cells.map { Cell(it.x - minX, it.y - minY) }
    }

    // A cell collides when it lies outside the columns, below the floor, or on a locked cell. Rows
    // above the top are free unless they fall outside the columns.
    private fun collides(piece: Piece, dx: Int, dy: Int, rotation: Int): Boolean =
      rotatedCells(piece.type, rotation).any { cell ->
        val x = piece.x + dx + cell.x
        val y = piece.y + dy + cell.y
        x !in 0 until cols || y >= rows || (y >= 0 && board[y][x] >= 0)
      }

    private fun tryMove(dx: Int, dy: Int): Boolean {
      // The piece is mutated only when the target position is free.
      if (gameOver || collides(current, dx, dy, current.rotation)) return false
      current.x += dx
      current.y += dy
      return true
    }

    // Tries the next rotation at column offsets 0, −1, +1, −2 and +2 and keeps the first that
    // fits. If none fits, the piece stays as it was.
    private fun tryRotate() {
      if (gameOver) return
      val rotation = (current.rotation + 1) and 3
      val kicks = intArrayOf(0, -1, 1, -2, 2)
      for (kick in kicks) {
        if (!collides(current, kick, 0, rotation)) {
          current.x += kick
          current.rotation = rotation
          invalidate()
          return
        }
      }
    }

    private fun hardDrop() {
      if (gameOver) return
      var moved = 0
      while (tryMove(0, 1)) moved++
      score += moved * 2
      lockPiece()
      // Rescheduling the tick gives the newly spawned piece a full delay before its first fall.
      handler.removeCallbacks(tick)
      if (!gameOver && running) handler.postDelayed(tick, dropDelay())
      invalidate()
    }

    // Cells that are already on the board are written even when another cell is above the top;
    // that case then ends the game without clearing lines.
    private fun lockPiece() {
      var aboveTop = false
      rotatedCells(current.type, current.rotation).forEach { cell ->
        val x = current.x + cell.x
        val y = current.y + cell.y
        if (y < 0) aboveTop = true
        else if (x in 0 until cols && y < rows) board[y][x] = current.type
      }
      if (aboveTop) {
        gameOver = true
        running = false
        handler.removeCallbacks(tick)
        onState(score, lines, level(), true)
        return
      }
      val cleared = clearLines()
      // The level from before this clear is used, e.g. two lines at level 3 give 900. A lock with
      // no cleared line adds 12.
      score += when (cleared) {
        1 -> 100 * level()
        2 -> 300 * level()
        3 -> 500 * level()
        4 -> 800 * level()
        else -> 12
      }
      lines += cleared
      spawnPiece()
      onState(score, lines, level(), gameOver)
    }

    private fun clearLines(): Int {
      var cleared = 0
      var y = rows - 1
      while (y >= 0) {
        if (board[y].all { it >= 0 }) {
          // Every row above moves down by one. copyOf keeps each board row in its own array.
          for (pull in y downTo 1) board[pull] = board[pull - 1].copyOf()
          board[0] = IntArray(cols) { -1 }
          cleared++
          // The same row is checked again, since the rows above were pulled into it.
        } else {
          y--
        }
      }
      return cleared
    }

    override fun onDraw(canvas: Canvas) {
      super.onDraw(canvas)
      // Uses the smaller fit so cells stay square and the board keeps a 1:2 shape, centred in the
      // view. For example, 500×1200 gives a cell of min(50, 60) = 50, a board of 500×1000 and a
      // top margin of 100.
      val cell = minOf(width.toFloat() / cols, height.toFloat() / rows)
      val boardW = cell * cols
      val boardH = cell * rows
      val left = (width - boardW) / 2f
      val top = (height - boardH) / 2f
      paint.style = Paint.Style.FILL
      paint.color = Color.rgb(9, 18, 30)
      canvas.drawRoundRect(RectF(left, top, left + boardW, top + boardH), cell * 0.12f, cell * 0.12f, paint)
      for (x in 0..cols) canvas.drawLine(left + x * cell, top, left + x * cell, top + boardH, gridPaint)
      for (y in 0..rows) canvas.drawLine(left, top + y * cell, left + boardW, top + y * cell, gridPaint)
      for (y in 0 until rows) for (x in 0 until cols) {
        val type = board[y][x]
        if (type >= 0) drawBlock(canvas, left, top, cell, x, y, colors[type])
      }
      if (!gameOver) {
        rotatedCells(current.type, current.rotation).forEach { block ->
          val x = current.x + block.x
          val y = current.y + block.y
          // Cells still above the top row are not drawn.
          if (y >= 0) drawBlock(canvas, left, top, cell, x, y, colors[current.type])
        }
      } else {
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(150, 4, 9, 15)
        canvas.drawRect(left, top, left + boardW, top + boardH, paint)
        paint.color = WHITE
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = cell * 0.58f
        paint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText("Игра окончена", width / 2f, height / 2f - cell * 0.25f, paint)
        paint.color = GOLD
        paint.textSize = cell * 0.4f
        canvas.drawText("двойной тап — заново", width / 2f, height / 2f + cell * 0.45f, paint)
        // Restores left alignment on the shared paint after the overlay text.
        paint.textAlign = Paint.Align.LEFT
      }
    }

    private fun drawBlock(canvas: Canvas, left: Float, top: Float, cell: Float, x: Int, y: Int, color: Int) {
      // Insets each block by 7.5% of a cell and adds a translucent highlight strip along its top.
      val pad = cell * 0.075f
      val rect = RectF(left + x * cell + pad, top + y * cell + pad, left + (x + 1) * cell - pad, top + (y + 1) * cell - pad)
      paint.style = Paint.Style.FILL
      paint.color = color
      canvas.drawRoundRect(rect, cell * 0.16f, cell * 0.16f, paint)
      paint.color = Color.argb(70, 255, 255, 255)
      canvas.drawRoundRect(RectF(rect.left + pad, rect.top + pad, rect.right - pad, rect.top + cell * 0.22f), cell * 0.1f, cell * 0.1f, paint)
    }

    // Returns true for every event so this view receives the whole gesture. On ACTION_UP, a mainly
    // horizontal swipe longer than 28 dp moves one column, and a downward swipe longer than that
    // hard-drops. Any other release within 450 ms of the press rotates, including a short upward
    // swipe.
    override fun onTouchEvent(event: MotionEvent): Boolean {
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          downX = event.x
          downY = event.y
          downAt = System.currentTimeMillis()
          return true
        }
        MotionEvent.ACTION_UP -> {
          val dx = event.x - downX
          val dy = event.y - downY
          val threshold = resources.displayMetrics.density * 28f
          if (gameOver) {
            val now = System.currentTimeMillis()
            // Two taps less than 420 ms apart reset the game. lastTapAt is updated on every tap.
            if (now - lastTapAt < 420) resetGame()
            lastTapAt = now
            return true
          }
          when {
            abs(dx) > abs(dy) && abs(dx) > threshold -> tryMove(if (dx > 0) 1 else -1, 0)
            dy > threshold -> hardDrop()
            System.currentTimeMillis() - downAt < 450 -> tryRotate()
          }
          invalidate()
          return true
        }
      }
      return true
    }

    // Mutable, so moves and rotations change the active piece in place.
    private data class Piece(var type: Int, var rotation: Int, var x: Int, var y: Int)
    private data class Cell(val x: Int, val y: Int)
  }
}
