package ru.cyrivo.app.core

/**
 * Interprets RecyclerView callbacks from Instagram Reels.
 *
 * A callback that stays on the same adapter position with zero pixel offset
 * in a non-empty list is not treated as route evidence.
 */
object InstagramReelsRouteSignal {
    fun isRouteEvidence(
        fromIndex: Int,
        toIndex: Int,
        deltaY: Int,
        itemCount: Int
    ): Boolean {
        // A negative index, any vertical offset or an empty list still counts as route evidence.
        val recycledStationaryPage =
            fromIndex >= 0 &&
                toIndex >= 0 &&
                fromIndex == toIndex &&
                deltaY == 0 &&
                itemCount > 0
        return !recycledStationaryPage
    }
}
