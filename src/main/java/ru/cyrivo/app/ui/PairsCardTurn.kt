/*
 * Deferred action for one pairs card. This Runnable carries the card's row, column, view and
 * difficulty plus the game's shared holders, and passes them all to AlternativeGames.pairStep when
 * run.
 */
package ru.cyrivo.app.ui

import android.app.Activity
import android.widget.TextView
import kotlin.jvm.internal.Ref
import ru.cyrivo.app.games.GameProgression

class PairsCardTurn(val row: Int, val column: Int, val acceptingInput: Ref.BooleanRef, val cell: TextView, val level: Ref.IntRef, val moves: Ref.IntRef, val difficulty: GameProgression.PairsDifficulty, val status: TextView, val first: Ref.IntRef, val second: Ref.IntRef, val values: Ref.ObjectRef<List<String>>, val cards: Ref.ObjectRef<List<TextView>>, val matched: Ref.ObjectRef<BooleanArray>, val activity: Activity) : Runnable {
    override fun run() {
      AlternativeGames.pairStep(row, column, acceptingInput, cell, level, moves, difficulty, status, first, second, values, cards, matched, activity)
    }
}
