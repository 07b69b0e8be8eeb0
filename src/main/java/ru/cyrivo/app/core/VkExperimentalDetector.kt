/*
 * Counts VK feed posts and clips from scroll samples, keeps running totals, and returns a Result
 * snapshot for every event. Feed posts are counted on one of two paths. The legacy path accepts a
 * sample when the scroll is large enough, the list index passes the highest index seen and 800 ms
 * have passed. The coordinate path picks the active anchor and passes its key to a
 * DwellCandidateGate, adding whatever the gate reports as newly confirmed. Clips are counted when
 * the index rises above the highest seen. seed and reset clear every frontier and the gate.
 */
package ru.cyrivo.app.core

import kotlin.math.max

/**
 * Active VK experimental detector.
 *
 * It uses anchors collected from the VK feed tree to find the post that is currently active.
 * A feed post is counted only after it survives boundary confirmation and then stays active
 * for the dwell window; a post that was already counted is not counted again.
 */
class VkExperimentalDetector(
    private val legacyMinFeedDeltaPx: Int = 300,
    private val minClipIntervalMs: Long = 180L,
    private val feedAnchorFraction: Double = 0.46,
    private val feedDwellMs: Long = 1_000L
) {
    /**
     * newlyFeed and newlyClips hold only this call's increments, while the totals hold the values
     * after the call. pendingRemainingMs is -1 whenever the gate returns null.
     */
    data class Result(
        val newlyFeed: Int = 0,
        val newlyClips: Int = 0,
        val feedTotal: Int = 0,
        val clipsTotal: Int = 0,
        val reason: String = "VK_WAITING",
        val classifiedAs: String = "unknown",
        val pendingStarted: Boolean = false,
        val pendingRemainingMs: Long = -1L,
        val pendingKey: String = ""
    )

    /**
     * Only key, rowIndex, topPx and bottomPx are read here. A blank key makes callers fall back to
     * "row:<rowIndex>".
     */
    data class FeedAnchor(
        val rowIndex: Int,
        val topPx: Int,
        val bottomPx: Int,
        val key: String = "",
        val rowTopPx: Int = topPx,
        val rowBottomPx: Int = bottomPx
    )

    private var feedCount = 0
    private var clipCount = 0

    /**
     * The legacy feed path only accepts an index above this value, so -1 lets index 0 count.
     */
    private var legacyMaxFeedFrontier = -1
    /**
     * Long.MIN_VALUE / 4 keeps eventTimeMs minus this value from overflowing and makes the first
     * debounce check pass. For example, 0 minus it is about 2.3e18, which is at least 800.
     */
    private var legacyLastFeedAcceptedAt = Long.MIN_VALUE / 4L

    /**
     * This holds the fromIndex seen by the previous coordinate-path call, with -1 meaning none.
     * Every branch of that path updates it.
     */
    private var lastStructuralFromIndex = -1
    private val dwellGate = DwellCandidateGate(feedDwellMs)

    private var maxClipIndex = -1
    private var lastClipAcceptedAt = Long.MIN_VALUE / 4L

    /**
     * Negative inputs are clamped to 0. All frontiers, debounce times and the pending dwell
     * candidate are cleared, so counting restarts from the given totals.
     */
    fun seed(feed: Int, clips: Int) {
        feedCount = feed.coerceAtLeast(0)
        clipCount = clips.coerceAtLeast(0)

        legacyMaxFeedFrontier = -1
        legacyLastFeedAcceptedAt = Long.MIN_VALUE / 4L

        lastStructuralFromIndex = -1
        dwellGate.reset()

        maxClipIndex = -1
        lastClipAcceptedAt = Long.MIN_VALUE / 4L
    }

    fun reset() = seed(0, 0)

    /**
     * Only the clip frontier and clip debounce are cleared and the totals are kept. The next
     * sample with equal from and to indices therefore seeds the position again instead of
     * counting.
     */
    fun beginClipSession() {
        maxClipIndex = -1
        lastClipAcceptedAt = Long.MIN_VALUE / 4L
    }

    fun currentFeed(): Int = feedCount
    fun currentClips(): Int = clipCount

    /**
     * Whatever the gate confirms is added to feedCount. This lets a post that stays active be
     * counted without a new scroll event.
     */
    fun confirmPendingFeedIfMature(nowMs: Long): Int {
        val newly = dwellGate.confirmIfMature(nowMs)
        if (newly > 0) feedCount += newly
        return newly
    }

    fun cancelPendingFeed() {
        dwellGate.cancelPending()
    }

    fun hasPendingFeedUncounted(): Boolean = dwellGate.hasPendingUncounted()

    fun pendingFeedRemainingMs(nowMs: Long): Long? = dwellGate.remainingMs(nowMs)

    fun pendingFeedKey(): String = dwellGate.currentPendingKey()

    /**
     * The anchor line, visibility and key rules of onFeedScroll are repeated here. The result is
     * true only when the active post's key equals the gate's pending key. It is false when nothing
     * is pending uncounted, the viewport is empty or there are no anchors.
     */
    fun isPendingFeedCurrent(
        anchors: List<FeedAnchor>,
        viewportTopPx: Int,
        viewportBottomPx: Int
    ): Boolean {
        if (!dwellGate.hasPendingUncounted()) return false
        if (viewportBottomPx <= viewportTopPx || anchors.isEmpty()) return false

        val viewportHeight = viewportBottomPx - viewportTopPx
        // The line sits at the larger of 320 px and the fraction of the height. With a 1000 px
        // viewport starting at 0 it is 460. With a 600 px viewport, 276 is below 320, so the line
        // is 320.
        val anchorLine =
            viewportTopPx + max(
                320,
                (viewportHeight * feedAnchorFraction).toInt()
            )

        // Anchors whose bottom is up to 120 px above the viewport top still count as visible.
        val visible = anchors.filter { anchor ->
            anchor.bottomPx > viewportTopPx - 120 &&
                anchor.topPx < viewportBottomPx &&
                anchor.topPx <= anchorLine
        }

        // The anchor with the greatest top at or above the line is the one nearest to it from
        // above.
        val active = visible.maxByOrNull { it.topPx }
        val currentKey =
            active?.key
                ?.takeIf { it.isNotBlank() }
                ?: active?.rowIndex?.toString()?.let { "row:$it" }

        return !currentKey.isNullOrBlank() && currentKey == dwellGate.currentPendingKey()
    }

    /**
     * Legacy fallback without anchor coordinates.
     * The coordinate-aware path is onFeedScroll(sample, anchors, viewportTopPx, viewportBottomPx).
     */
    fun onFeedScroll(sample: ScrollSample): Result {
        val idx = sample.fromIndex
        // The legacy path treats a sample as a real move only if deltaY reaches
        // legacyMinFeedDeltaPx.
        val largeEnough = sample.deltaY >= legacyMinFeedDeltaPx
        val debounceOk = sample.eventTimeMs - legacyLastFeedAcceptedAt >= 800L
        val newFrontier = idx >= 0 && idx > legacyMaxFeedFrontier

        var newly = 0
        // Checks run in this order, so a sample that fails several of them reports only the first
        // failure.
        val reason = if (idx < 0) {
            "VK_FEED_NO_INDEX"
        } else if (!largeEnough) {
            "VK_FEED_WEAK_SCROLL"
        } else if (!newFrontier) {
            "VK_FEED_OLD_FRONTIER"
        } else if (!debounceOk) {
            "VK_FEED_DEBOUNCE"
        } else {
            legacyMaxFeedFrontier = idx
            legacyLastFeedAcceptedAt = sample.eventTimeMs
            feedCount++
            newly = 1
            "VK_NEW_FEED_POST_V3"
        }

        return Result(
            newlyFeed = newly,
            feedTotal = feedCount,
            clipsTotal = clipCount,
            reason = reason,
            classifiedAs = "feed"
        )
    }

    /**
     * Coordinate-aware VK active path.
     *
     * Flow:
     * 1. The visible anchor with the lowest top that is still above the anchor line is the active post.
     * 2. A large jump back in the list index cancels the pending candidate.
     * 3. The active post becomes the dwell candidate; a confirmed previous candidate is counted.
     */
    fun onFeedScroll(
        sample: ScrollSample,
        anchors: List<FeedAnchor>,
        viewportTopPx: Int,
        viewportBottomPx: Int
    ): Result {
        // The index is still recorded, so the next call compares against this sample's position.
        if (viewportBottomPx <= viewportTopPx || anchors.isEmpty()) {
            lastStructuralFromIndex = sample.fromIndex
            return Result(
                feedTotal = feedCount,
                clipsTotal = clipCount,
                reason = "VK_FEED_WAITING_HEADER_ANCHOR_V6",
                classifiedAs = "feed",
                pendingRemainingMs = dwellGate.remainingMs(sample.eventTimeMs) ?: -1L,
                pendingKey = dwellGate.currentPendingKey()
            )
        }

        val viewportHeight = viewportBottomPx - viewportTopPx
        val anchorLine =
            viewportTopPx + max(
                320,
                (viewportHeight * feedAnchorFraction).toInt()
            )

        val visible = anchors.filter { anchor ->
            anchor.bottomPx > viewportTopPx - 120 &&
                anchor.topPx < viewportBottomPx
        }

        val visibleAboveAnchor = visible.filter { anchor ->
            anchor.topPx <= anchorLine
        }

        val active = visibleAboveAnchor.maxByOrNull { it.topPx }

        // This is true when the index drops by more than 8. With a previous index of 20, an index
        // of 11 gives 19 < 20 and triggers a rebase. An index of 12 gives 20 < 20, which is false.
        val hardListMove =
            sample.fromIndex >= 0 &&
                lastStructuralFromIndex >= 0 &&
                sample.fromIndex + 8 < lastStructuralFromIndex

        // A rebase cancels the pending candidate without counting it, and no dwell step runs on
        // this sample.
        return if (hardListMove) {
            dwellGate.cancelPending()
            lastStructuralFromIndex = sample.fromIndex
            Result(
                feedTotal = feedCount,
                clipsTotal = clipCount,
                reason = "VK_FEED_LIST_REBASE_V6",
                classifiedAs = "feed"
            )
        } else if (active == null) {
            lastStructuralFromIndex = sample.fromIndex
            Result(
                newlyFeed = 0,
                feedTotal = feedCount,
                clipsTotal = clipCount,
                reason = "VK_FEED_HEADER_NOT_YET_IN_ANCHOR_V7",
                classifiedAs = "feed",
                pendingStarted = false,
                pendingRemainingMs = dwellGate.remainingMs(sample.eventTimeMs) ?: -1L,
                pendingKey = dwellGate.currentPendingKey()
            )
        } else {
            // The fallback key uses the same format as isPendingFeedCurrent, so both methods
            // compare equal keys.
            val key =
                active.key
                    .takeIf { it.isNotBlank() }
                    ?: "row:${active.rowIndex}"

            // Any count the gate confirms for the previous candidate goes into both the total and
            // this call's increment.
            val update = dwellGate.onCandidateWithBoundaryConfirmation(key, sample.eventTimeMs)
            val newly = update.newlyConfirmedPrevious
            var newlyFeed = 0
            if (newly > 0) {
                feedCount += newly
                newlyFeed += newly
            }

            // The index is updated only after the hard-move check, so that check always compared
            // against the previous sample.
            lastStructuralFromIndex = sample.fromIndex

            var pendingStarted = false
            // Each gate state maps to its own reason. The reason also records whether a previous
            // candidate was confirmed on this call, except for INVALID.
            val reason = when (update.state) {
                DwellCandidateGate.CandidateState.STARTED -> {
                    pendingStarted = true
                    if (newly > 0) "VK_FEED_BOUNDARY_CONFIRMED_PREVIOUS_AND_STARTED_V7" else "VK_FEED_DWELL_STARTED_V7"
                }

                DwellCandidateGate.CandidateState.WAITING ->
                    if (newly > 0) "VK_FEED_BOUNDARY_CONFIRMED_PREVIOUS_V7" else "VK_FEED_DWELL_WAIT_V7"

                DwellCandidateGate.CandidateState.ALREADY_COUNTED ->
                    if (newly > 0) "VK_FEED_BOUNDARY_CONFIRMED_PREVIOUS_ALREADY_COUNTED_V7" else "VK_FEED_ALREADY_COUNTED_V7"

                DwellCandidateGate.CandidateState.INVALID ->
                    "VK_FEED_CANDIDATE_INVALID_V7"
            }

            Result(
                newlyFeed = newlyFeed,
                feedTotal = feedCount,
                clipsTotal = clipCount,
                reason = reason,
                classifiedAs = "feed",
                pendingStarted = pendingStarted,
                pendingRemainingMs = dwellGate.remainingMs(sample.eventTimeMs) ?: -1L,
                pendingKey = dwellGate.currentPendingKey()
            )
        }
    }

    /**
     * When both indices are present, the larger one is used, so scrolling in either direction
     * reports the furthest clip.
     */
    fun onClipScroll(sample: ScrollSample): Result {
        val index =
            when {
                sample.fromIndex >= 0 && sample.toIndex >= 0 ->
                    max(sample.fromIndex, sample.toIndex)

                sample.toIndex >= 0 ->
                    sample.toIndex

                sample.fromIndex >= 0 ->
                    sample.fromIndex

                else ->
                    -1
            }

        // The first sample after a reset or clip session with equal indices only sets the
        // frontier. This keeps the clip already on screen from being counted.
        if (maxClipIndex < 0 && sample.fromIndex >= 0 && sample.toIndex >= 0 && sample.fromIndex == sample.toIndex) {
            maxClipIndex = index
            return Result(
                newlyClips = 0,
                feedTotal = feedCount,
                clipsTotal = clipCount,
                reason = "VK_CLIPS_INITIAL_POSITION_SEEDED_V4",
                classifiedAs = "clips"
            )
        }

        // Clips closer together than minClipIntervalMs are rejected even if their index is new.
        val debounceOk = sample.eventTimeMs - lastClipAcceptedAt >= minClipIntervalMs
        val newFrontier = index >= 0 && index > maxClipIndex

        var newly = 0
        // The checks run in order, so a missing index is reported before a duplicate, and a
        // duplicate before a debounce failure.
        val reason = if (index < 0) {
            "VK_CLIPS_NO_INDEX"
        } else if (!newFrontier) {
            "VK_CLIPS_DUPLICATE_OR_REVERSE"
        } else if (!debounceOk) {
            "VK_CLIPS_DEBOUNCE"
        } else {
            maxClipIndex = index
            lastClipAcceptedAt = sample.eventTimeMs
            clipCount++
            newly = 1
            "VK_NEW_CLIP_V4"
        }

        return Result(
            newlyClips = newly,
            feedTotal = feedCount,
            clipsTotal = clipCount,
            reason = reason,
            classifiedAs = "clips"
        )
    }

    /**
     * No event time is passed in, so Long.MAX_VALUE is used as the current time when asking the
     * gate for the remaining time.
     */
    fun ignored(reason: String, kind: String = "unknown"): Result =
        Result(
            feedTotal = feedCount,
            clipsTotal = clipCount,
            reason = reason,
            classifiedAs = kind,
            pendingRemainingMs = dwellGate.remainingMs(Long.MAX_VALUE) ?: -1L,
            pendingKey = dwellGate.currentPendingKey()
        )
}
