package ru.cyrivo.app.ui

import android.app.Activity
import android.os.Handler
import android.widget.GridLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Forwards its fields to AlternativeGames.completeLevel. The Ref fields are shared holders, so
 * changes made there are seen by every other holder.
 */
class PairsLevelComplete(val status: TextView, val level: Ref.IntRef, val grid: GridLayout, val first: Ref.IntRef, val locked: Ref.BooleanRef, val pairs: Ref.IntRef, val moves: Ref.IntRef, val values: Ref.ObjectRef<List<String>>, val symbols: List<String>, val matched: Ref.ObjectRef<BooleanArray>, val cards: Ref.ObjectRef<List<TextView>>, val detail: TextView, val activity: Activity, val totalMoves: Ref.IntRef, val handler: Handler) : Runnable {
    override fun run() {
      AlternativeGames.completeLevel(status, level, grid, first, locked, pairs, moves, values, symbols, matched, cards, detail, activity, totalMoves, handler)
    }
}
