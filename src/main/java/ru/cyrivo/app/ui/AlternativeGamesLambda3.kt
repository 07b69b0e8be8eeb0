package ru.cyrivo.app.ui

import android.app.Activity
import android.widget.TextView
import kotlin.jvm.internal.Ref
import ru.cyrivo.app.games.GameProgression

/**
 * Forwards to AlternativeGames.pairStep. Row and column are fixed per instance, while
 * acceptingInput, first and second are shared Ref holders changed in place.
 */
class AlternativeGamesLambda3(val row: Int, val column: Int, val acceptingInput: Ref.BooleanRef, val cell: TextView, val level: Ref.IntRef, val moves: Ref.IntRef, val difficulty: GameProgression.PairsDifficulty, val status: TextView, val first: Ref.IntRef, val second: Ref.IntRef, val values: Ref.ObjectRef<*>, val cards: Ref.ObjectRef<*>, val matched: Ref.ObjectRef<*>, val activity: Activity) : Runnable {
    override fun run() {
      AlternativeGames.pairStep(row, column, acceptingInput, cell, level, moves, difficulty, status, first, second, values, cards, matched, activity)
    }
}
