/*
 * Counts a candidate key once it has stayed the pending key for at least dwellMs, and remembers
 * recently counted keys so they are not counted again. Only one key is pending at a time. Either
 * onCandidate method switches the pending key, and confirmIfMature marks it counted once the dwell
 * has elapsed. The boundary variant also confirms the outgoing key if it had matured before it was
 * replaced. Counted keys live in a bounded, insertion-ordered set.
 */
package ru.cyrivo.app.core

import java.util.LinkedHashSet

class DwellCandidateGate(
    private val dwellMs: Long,
    private val rememberedCountedKeys: Int = 128,
) {
    enum class CandidateState {
        STARTED,
        WAITING,
        ALREADY_COUNTED,
        INVALID,
    }

    data class CandidateUpdate(
        val state: CandidateState,
        val newlyConfirmedPrevious: Int = 0,
        val confirmedPreviousKey: String = "",
    )

    /**
     * An empty pendingKey means nothing is pending, and blank keys are rejected before they can
     * become pending.
     */
    private var pendingKey: String = ""
    private var pendingSinceMs: Long = 0L
    private var pendingCounted: Boolean = false
    private val countedKeys = LinkedHashSet<String>()

    /**
     * Unlike cancelPending, this also forgets counted keys, so earlier keys can be counted again.
     */
    fun reset() {
        pendingKey = ""
        pendingSinceMs = 0L
        pendingCounted = false
        countedKeys.clear()
    }

    fun cancelPending() {
        pendingKey = ""
        pendingSinceMs = 0L
        pendingCounted = false
    }

    /**
     * Seeing the pending key again does not restart its timer, so the dwell runs from first sight.
     * Switching keys here drops the previous key uncounted, even if it had matured.
     */
    fun onCandidate(key: String, nowMs: Long): CandidateState {
        if (key.isBlank()) return CandidateState.INVALID

        if (key == pendingKey) {
            return if (pendingCounted) CandidateState.ALREADY_COUNTED else CandidateState.WAITING
        }

        if (key in countedKeys) {
            cancelPending()
            return CandidateState.ALREADY_COUNTED
        }

        pendingKey = key
        pendingSinceMs = nowMs
        pendingCounted = false
        return CandidateState.STARTED
    }

    fun onCandidateWithBoundaryConfirmation(key: String, nowMs: Long): CandidateUpdate {
        if (key.isBlank()) return CandidateUpdate(CandidateState.INVALID)

        if (key == pendingKey) {
            return CandidateUpdate(if (pendingCounted) CandidateState.ALREADY_COUNTED else CandidateState.WAITING)
        }

        // The previous key is reported only when it matured and was confirmed here.
        var previousKey = ""
        var confirmed = 0
        // Example: dwellMs 1000 and a key pending since 5000. A new key at 6000 confirms it (1000
        // >= 1000). At 5999 it is dropped uncounted.
        if (hasPendingUncounted() && nowMs - pendingSinceMs >= dwellMs) {
            previousKey = pendingKey
            confirmed = confirmIfMature(nowMs)
        }

        // The previous key's confirmation is still reported when the new key is already counted.
        if (key in countedKeys) {
            cancelPending()
            return CandidateUpdate(CandidateState.ALREADY_COUNTED, newlyConfirmedPrevious = confirmed, confirmedPreviousKey = previousKey)
        }

        pendingKey = key
        pendingSinceMs = nowMs
        pendingCounted = false
        return CandidateUpdate(CandidateState.STARTED, newlyConfirmedPrevious = confirmed, confirmedPreviousKey = previousKey)
    }

    /**
     * Returns 1 only on the call that sets pendingCounted, so each pending episode counts at most
     * once.
     */
    fun confirmIfMature(nowMs: Long): Int {
        if (pendingKey.isBlank() || pendingCounted) return 0
        if (nowMs - pendingSinceMs < dwellMs) return 0
        pendingCounted = true
        rememberCounted(pendingKey)
        return 1
    }

    fun hasPendingUncounted(): Boolean = pendingKey.isNotBlank() && !pendingCounted

    fun currentPendingKey(): String = pendingKey

    fun currentPendingSinceMs(): Long = pendingSinceMs

    /**
     * Example: dwell 1000, pending since 5000, now 6400 gives 0 rather than -400.
     */
    fun remainingMs(nowMs: Long): Long? {
        if (!hasPendingUncounted()) return null
        return (dwellMs - (nowMs - pendingSinceMs)).coerceAtLeast(0L)
    }

    private fun rememberCounted(key: String) {
        // Removing first moves an existing key to the newest end, so eviction drops the least
        // recently counted key.
        countedKeys.remove(key)
        countedKeys.add(key)
        // Evict the oldest keys once the limit is exceeded.
        while (countedKeys.size > rememberedCountedKeys) {
            val iterator = countedKeys.iterator()
            // With a negative limit the loop condition stays true on an empty set, and this ends
            // the loop.
            if (!iterator.hasNext()) break
            iterator.next()
            iterator.remove()
        }
    }
}
