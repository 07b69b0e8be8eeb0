/*
 * Starts one memory-grid round as a no-argument function. It gets the level's difficulty and
 * rebuilds the grid if its size changed. It then resets the selection and the input flag and picks
 * and highlights a random pattern. Last, it posts a delayed callback that hides the pattern and
 * enables input. The round's state sits in shared Ref holders that the cell click handlers also
 * read.
 */
package ru.cyrivo.app.ui

import android.app.Activity
import android.os.Handler
import android.widget.GridLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import ru.cyrivo.app.games.GameProgression

internal class MemoryGridRound(
    private val level: Ref.IntRef,
    private val grid: GridLayout,
    private val cells: Ref.ObjectRef<List<TextView>>,
    private val selected: LinkedHashSet<Int>,
    private val acceptingInput: Ref.BooleanRef,
    private val pattern: Ref.ObjectRef<Set<Int>>,
    private val status: TextView,
    private val detail: TextView,
    private val mistakes: Ref.IntRef,
    private val handler: Handler,
    private val activity: Activity,
    private val startRound: Ref.ObjectRef<(() -> Unit)?>
) : () -> Unit {
    override fun invoke() {
        val difficulty = GameProgression.memory(level.element)
        // The grid is rebuilt when its column count or cell count differs from the level's size;
        // for gridSize 4 it must have 4 columns and 16 cells, so 3 columns or 9 cells trigger
        // buildGrid.
        if (grid.columnCount != difficulty.gridSize || cells.element.size != difficulty.gridSize * difficulty.gridSize) {
            AlternativeGames.buildGrid(
                grid,
                cells,
                activity,
                acceptingInput,
                selected,
                pattern,
                status,
                level,
                handler,
                mistakes,
                startRound,
                difficulty.gridSize
            )
        }
        selected.clear()
        // Input stays off for the whole reveal; only the delayed callback below turns it back on.
        acceptingInput.element = false
        cells.element.indices.forEach { index -> AlternativeGames.paintCell(cells, activity, index, highlighted = false) }
        // Shuffling all indices and taking targetCount gives distinct cells; with 16 cells and
        // targetCount 5 the set holds five different indices.
        pattern.element = cells.element.indices.shuffled().take(difficulty.targetCount).toSet()
        status.setTextColor(AlternativeGames.MUTED)
        status.text = "Уровень ${level.element} · запомни ${difficulty.targetCount} клеток"
        detail.text = "Поле ${difficulty.gridSize}×${difficulty.gridSize} · ошибок: ${mistakes.element}"
        pattern.element.forEach { index -> AlternativeGames.paintCell(cells, activity, index, highlighted = true) }
        // Hide the pattern after the reveal time and let the player repeat it
        handler.postDelayed({
            pattern.element.forEach { index -> AlternativeGames.paintCell(cells, activity, index, highlighted = false) }
            status.text = "Повтори узор"
            acceptingInput.element = true
        }, difficulty.revealMs)
    }
}
