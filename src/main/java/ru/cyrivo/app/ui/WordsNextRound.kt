/*
 * Runnable that advances the words game by passing the level, mistake counter, board views, input
 * controls, startRound holder and selection set to AlternativeGames.levelStep when run.
 */
package ru.cyrivo.app.ui

import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class WordsNextRound(val level: Ref.IntRef, val cells: List<TextView>, val status: TextView, val mistakes: Ref.IntRef, val detail: TextView, val hint: TextView, val input: EditText, val submit: TextView, val clear: TextView, val score: TextView, val startRound: Ref.ObjectRef<(() -> Unit)?>, val selected: LinkedHashSet<Int>) : Runnable {
    override fun run() {
      AlternativeGames.levelStep(level, cells, status, mistakes, detail, hint, input, submit, clear, score, startRound, selected)
    }
}
