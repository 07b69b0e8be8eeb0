/*
 * Counts Reels transitions from scroll samples. onScroll filters each sample by source view id,
 * index and delta size, then counts each index once per session, replacing the snapshot through
 * copy at every step. seedFrom, reset and startNewSession all clear the seen indices, but only
 * reset zeroes the counters.
 */
package ru.cyrivo.app.core

/**
 * Считаем только реальные сдвиги основного Reels ViewPager.
 */
class ReelDetector(
    private val reelsPagerViewId: String = "com.instagram.android:id/clips_viewer_view_pager",
    private val minTransitionDeltaPx: Int = 80
) {
    private var snapshot = DetectorSnapshot()

    /** Порядковые индексы роликов, которые уже учтены текущей визуальной сессией без сброса. */
    private val seenReelIndices = mutableSetOf<Int>()
    /**
     * A value of -1 means nothing has been accepted yet, so the next accepted index gets direction
     * 0 and forwardSign is kept.
     */
    private var lastAcceptedIndex = -1

    fun current(): DetectorSnapshot = snapshot

    /**
     * Восстанавливает снимок счётчика. Учтённые индексы сбрасываются, и при первом новом
     * индексе восстановленный счётчик становится базой: ... 9 → 10 → 11.
     */
    fun seedFrom(snapshot: DetectorSnapshot) {
        this.snapshot = snapshot
        seenReelIndices.clear()
        lastAcceptedIndex = -1
    }

    fun reset(): DetectorSnapshot {
        snapshot = DetectorSnapshot()
        seenReelIndices.clear()
        lastAcceptedIndex = -1
        return snapshot
    }

    fun startNewSession() {
        seenReelIndices.clear()
        lastAcceptedIndex = -1
    }

    fun onScroll(sample: ScrollSample): DetectorDecision {
        // Every sample, including rejected ones, counts as raw and updates lastPackage.
        snapshot = snapshot.copy(
            rawScrollEvents = snapshot.rawScrollEvents + 1,
            lastPackage = sample.packageName
        )

        if (sample.sourceViewId != reelsPagerViewId) {
            return reject("NOT_REELS_PAGER")
        }

        // fromIndex wins over toIndex: from=-1, to=5 gives 5, and from=2, to=5 gives 2.
        val index = bestIndex(sample)
        if (index < 0) {
            return reject("REELS_PAGER_INVALID_INDEX")
        }

        // The check uses the absolute value, so with the default of 80, deltaY -120 passes and
        // deltaY 50 is rejected.
        if (kotlin.math.abs(sample.deltaY) < minTransitionDeltaPx) {
            return reject("REELS_PAGER_WEAK_OR_SETTLING")
        }

        // This runs before the seen check, so revisiting a reel raises candidateTransitions but
        // not reelCount.
        snapshot = snapshot.copy(
            candidateTransitions = snapshot.candidateTransitions + 1,
            passedThreshold = true
        )

        // For example, after accepting 3 and then 4, a return to 3 gives SEEN_REEL_NOT_COUNTED and
        // 4 again gives DUPLICATE_REELS_INDEX.
        if (index in seenReelIndices) {
            return reject(
                if (index == lastAcceptedIndex) "DUPLICATE_REELS_INDEX" else "SEEN_REEL_NOT_COUNTED"
            )
        }

        val direction = when {
            lastAcceptedIndex < 0 -> 0
            index > lastAcceptedIndex -> 1
            index < lastAcceptedIndex -> -1
            else -> 0
        }

        seenReelIndices.add(index)
        lastAcceptedIndex = index
        // lastDecision reads acceptedTransitions from the old snapshot, so after seedFrom with a
        // nonzero count even the first new index reports NEW_REELS_INDEX_COUNTED.
        snapshot = snapshot.copy(
            reelCount = snapshot.reelCount + 1,
            acceptedTransitions = snapshot.acceptedTransitions + 1,
            passedThreshold = true,
            forwardSign = if (direction == 0) snapshot.forwardSign else direction,
            lastDecision = if (snapshot.acceptedTransitions == 0) {
                "FIRST_REELS_INDEX_COUNTED"
            } else {
                "NEW_REELS_INDEX_COUNTED"
            }
        )
        return DetectorDecision(snapshot, 1, snapshot.lastDecision)
    }

    private fun bestIndex(sample: ScrollSample): Int {
        return when {
            sample.fromIndex >= 0 -> sample.fromIndex
            sample.toIndex >= 0 -> sample.toIndex
            else -> -1
        }
    }

    private fun reject(reason: String): DetectorDecision {
        snapshot = snapshot.copy(
            rejectedEvents = snapshot.rejectedEvents + 1,
            lastDecision = reason
        )
        return DetectorDecision(snapshot, 0, reason)
    }
}
