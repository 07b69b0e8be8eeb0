/*
 * Click listener for one memory-grid cell. It passes the cell's fixed index, its TextView, the
 * round's shared state holders and the clicked view to AlternativeGames.cardClick.
 */
package ru.cyrivo.app.ui

import android.app.Activity
import android.os.Handler
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Only cellIndex and cell differ per cell; the Ref holders are the same objects for every cell, so
 * later writes to them are seen here.
 */
class MemoryGridCellClick(val acceptingInput: Ref.BooleanRef, val selected: LinkedHashSet<Int>, val cellIndex: Int, val cells: Ref.ObjectRef<List<TextView>>, val cell: TextView, val mistakes: Ref.IntRef, val handler: Handler, val level: Ref.IntRef, val pattern: Ref.ObjectRef<Set<Int>>, val activity: Activity, val startRound: Ref.ObjectRef<(() -> Unit)?>) : View.OnClickListener {
    override fun onClick(view: View) {
      AlternativeGames.cardClick(acceptingInput, selected, cellIndex, cells, cell, mistakes, handler, level, pattern, activity, startRound, view)
    }
}
