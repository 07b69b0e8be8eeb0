/*
 * Groups a round's source word, its accepted answers and a target, which defaults to five.
 */
package ru.cyrivo.app.games

data class WordRound(
    val source: String,
    val accepted: Set<String>,
    val target: Int = 5
)
