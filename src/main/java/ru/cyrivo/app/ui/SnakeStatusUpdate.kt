/*
 * Sets the snake game's status line. After game over it shows red text with level, score and a
 * tap-to-restart prompt; otherwise muted text with level, food eaten against the target, and
 * score.
 */
package ru.cyrivo.app.ui

import android.widget.TextView

internal class SnakeStatusUpdate(
    private val status: TextView
) : (Int, Int, Int, Int, Boolean) -> Unit {
    override fun invoke(level: Int, score: Int, foods: Int, target: Int, gameOver: Boolean) {
        status.setTextColor(if (gameOver) AlternativeGames.RED else AlternativeGames.MUTED)
        status.text = if (gameOver) {
            "Попытка окончена · уровень $level · счёт $score · тап по полю — заново"
        } else {
            "Уровень $level · еда $foods/$target · счёт $score"
        }
    }
}
