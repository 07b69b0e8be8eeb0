/*
 * Maps a player's level to difficulty settings for the memory, pairs and snake games. Levels below
 * 1 are treated as 1, and each setting steps up or down with level until it reaches a fixed bound.
 */
package ru.cyrivo.app.games

import kotlin.math.min

object GameProgression {
    data class MemoryDifficulty(
        val level: Int,
        val gridSize: Int,
        val targetCount: Int,
        val revealMs: Long
    )

    data class SnakeDifficulty(
        val level: Int,
        val tickMs: Long,
        val foodsToNextLevel: Int
    )

    data class PairsDifficulty(
        val level: Int,
        val rows: Int,
        val columns: Int,
        val pairCount: Int,
        val mismatchVisibleMs: Long
    )

    fun memory(level: Int): MemoryDifficulty {
        val safe = maxOf(1, level)
        /**
         * The grid side grows by one every three levels, so level 7 gives 6, capped at 10.
         */
        val gridSize = min(10, 4 + ((safe - 1) / 3))
        val maxTargets = (gridSize * gridSize) / 2
        /**
         * At level 7 this is 3+3+2 = 8 targets, never more than half the cells.
         */
        val targetCount = min(maxTargets, 3 + ((safe - 1) / 2) + (gridSize - 4).coerceAtLeast(0))
        val revealMs = (1400L - ((safe - 1) * 32L)).coerceAtLeast(500L)
        return MemoryDifficulty(safe, gridSize, targetCount, revealMs)
    }

    fun pairs(level: Int): PairsDifficulty {
        val safe = maxOf(1, level)
        // Board grows every two levels: 4x4, 4x5, 5x6, then stays at 6x6
        val boards = listOf(4 to 4, 4 to 5, 5 to 6, 6 to 6)
        // Level 5 gives stage 2, which is a 5x6 board with 15 pairs.
        val stage = ((safe - 1) / 2).coerceAtMost(boards.lastIndex)
        val shape = boards[stage]
        val pairCount = shape.first * shape.second / 2
        val mismatchVisibleMs = (720L - ((safe - 1) * 35L)).coerceAtLeast(280L)
        return PairsDifficulty(safe, shape.first, shape.second, pairCount, mismatchVisibleMs)
    }

    fun snake(level: Int): SnakeDifficulty {
        val safe = maxOf(1, level)
        // Ticks shorten by 9 ms per level and are held at 68 ms from level 17 on.
        val tickMs = (210L - ((safe - 1) * 9L)).coerceAtLeast(68L)
        val foodsToNextLevel = 5 + min(5, (safe - 1) / 3)
        return SnakeDifficulty(safe, tickMs, foodsToNextLevel)
    }
}
