/*
 * Wraps the pairs game's level start as a no-argument function that hands every captured value to
 * AlternativeGames.startLevel. Most arguments are shared Ref holders, so any changes startLevel
 * makes to their contents are seen by everything else holding the same Ref. The symbols list and
 * the views are passed as fixed objects.
 */
package ru.cyrivo.app.ui

import android.app.Activity
import android.os.Handler
import android.widget.GridLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class PairsStartAction(
    private val level: Ref.IntRef,
    private val grid: GridLayout,
    private val first: Ref.IntRef,
    private val locked: Ref.BooleanRef,
    private val pairs: Ref.IntRef,
    private val moves: Ref.IntRef,
    private val values: Ref.ObjectRef<List<String>>,
    private val symbols: List<String>,
    private val matched: Ref.ObjectRef<BooleanArray>,
    private val cards: Ref.ObjectRef<List<TextView>>,
    private val status: TextView,
    private val detail: TextView,
    private val activity: Activity,
    private val totalMoves: Ref.IntRef,
    private val handler: Handler
) : () -> Unit {
    override fun invoke() {
        AlternativeGames.startLevel(
            level,
            grid,
            first,
            locked,
            pairs,
            moves,
            values,
            symbols,
            matched,
            cards,
            status,
            detail,
            activity,
            totalMoves,
            handler
        )
    }
}
