/*
 * Click listener for one cell of the sequence game. It forwards the cell index, the shared
 * progress holders and the game's views to AlternativeGames.gridClick. The holders cover pattern,
 * cursor, count, score, mistakes, level and the selected view.
 */
package ru.cyrivo.app.ui

import android.app.Activity
import android.os.Handler
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import ru.cyrivo.app.games.GameProgression

/**
 * cells and difficulty are fixed when the listener is built, unlike the Ref holders, whose
 * contents can change between clicks.
 */
class SequenceCellClick(val acceptingInput: Ref.BooleanRef, val pattern: Ref.ObjectRef<List<Int>>, val index: Int, val cursor: Ref.IntRef, val count: Ref.IntRef, val score: Ref.IntRef, val selected: Ref.ObjectRef<View?>, val level: Ref.IntRef, val status: TextView, val mistakes: Ref.IntRef, val difficulty: GameProgression.PairsDifficulty, val detail: TextView, val handler: Handler, val startRound: Ref.ObjectRef<(() -> Unit)?>, val activity: Activity, val grid: GridLayout, val cells: List<TextView>) : View.OnClickListener {
    override fun onClick(view: View) {
      AlternativeGames.gridClick(acceptingInput, pattern, index, cursor, count, score, selected, level, status, mistakes, difficulty, detail, handler, startRound, activity, grid, cells, view)
    }
}
