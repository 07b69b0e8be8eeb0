package ru.cyrivo.app.ui

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import ru.cyrivo.app.games.GameProgression

// TEMPORARY: signatures only, replaced by the AlternativeGames issue's real object.
object AlternativeGames {
    val MUTED = Color.rgb(139, 150, 165)
    val RED = Color.rgb(217, 101, 101)
    fun showMemoryGrid(activity: Activity) = Unit
    fun showPairs(activity: Activity) = Unit
    fun showSnake(activity: Activity) = Unit
    fun showWords(activity: Activity) = Unit
    fun showSequence(activity: Activity) = Unit
    fun buildGrid(grid: GridLayout, cells: Ref.ObjectRef<List<TextView>>, activity: Activity, acceptingInput: Ref.BooleanRef, selected: LinkedHashSet<Int>, pattern: Ref.ObjectRef<Set<Int>>, status: TextView, level: Ref.IntRef, handler: Handler, mistakes: Ref.IntRef, startRound: Ref.ObjectRef<(() -> Unit)?>, size: Int) = Unit
    fun paintCell(cells: Ref.ObjectRef<List<TextView>>, activity: Activity, index: Int, highlighted: Boolean) = Unit
    fun cardClick(acceptingInput: Ref.BooleanRef, selected: LinkedHashSet<*>, cellIndex: Int, cells: Ref.ObjectRef<*>, cell: TextView, mistakes: Ref.IntRef, handler: Handler, level: Ref.IntRef, pattern: Ref.ObjectRef<*>, activity: Activity, startRound: Ref.ObjectRef<*>, view: View) = Unit
    fun startLevel(level: Ref.IntRef, grid: GridLayout, first: Ref.IntRef, locked: Ref.BooleanRef, pairs: Ref.IntRef, moves: Ref.IntRef, values: Ref.ObjectRef<List<String>>, symbols: List<String>, matched: Ref.ObjectRef<BooleanArray>, cards: Ref.ObjectRef<List<TextView>>, status: TextView, detail: TextView, activity: Activity, totalMoves: Ref.IntRef, handler: Handler) = Unit
    fun revealStep(status: TextView, level: Ref.IntRef, grid: GridLayout, first: Ref.IntRef, locked: Ref.BooleanRef, pairs: Ref.IntRef, moves: Ref.IntRef, values: Ref.ObjectRef<*>, symbols: List<*>, matched: Ref.ObjectRef<*>, cards: Ref.ObjectRef<*>, detail: TextView, activity: Activity, totalMoves: Ref.IntRef, handler: Handler) = Unit
    fun pairStep(row: Int, column: Int, acceptingInput: Ref.BooleanRef, cell: TextView, level: Ref.IntRef, moves: Ref.IntRef, difficulty: GameProgression.PairsDifficulty, status: TextView, first: Ref.IntRef, second: Ref.IntRef, values: Ref.ObjectRef<*>, cards: Ref.ObjectRef<*>, matched: Ref.ObjectRef<*>, activity: Activity) = Unit
    fun levelStep(level: Ref.IntRef, cells: List<*>, status: TextView, mistakes: Ref.IntRef, detail: TextView, hint: TextView, input: EditText, submit: TextView, clear: TextView, score: TextView, startRound: Ref.ObjectRef<*>, selected: LinkedHashSet<*>) = Unit
    fun gridClick(acceptingInput: Ref.BooleanRef, pattern: Ref.ObjectRef<*>, index: Int, cursor: Ref.IntRef, count: Ref.IntRef, score: Ref.IntRef, selected: Ref.ObjectRef<*>, level: Ref.IntRef, status: TextView, mistakes: Ref.IntRef, difficulty: GameProgression.PairsDifficulty, detail: TextView, handler: Handler, startRound: Ref.ObjectRef<*>, activity: Activity, grid: GridLayout, cells: List<*>, view: View) = Unit
}
