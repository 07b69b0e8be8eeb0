package ru.cyrivo.app.core

/**
 * Today's detector totals and counters, in the order AppState.load restores them.
 */
data class DetectorSnapshot(
    val reelCount: Int = 0,
    val feedPostCount: Int = 0,
    val vkFeedPostCount: Int = 0,
    val vkClipCount: Int = 0,
    val tiktokDiagnosticCount: Int = 0,
    val rawScrollEvents: Int = 0,
    val candidateTransitions: Int = 0,
    val acceptedTransitions: Int = 0,
    val rejectedEvents: Int = 0,
    val feedActive: Boolean = false,
    val forwardSign: Int = 0,
    val lastDecision: String = "WAITING",
    val lastPackage: String = "",
    val passedThreshold: Boolean = false
)

/**
 * One detector step: the snapshot after it, how many items it newly counted and why.
 */
data class DetectorDecision(
    val snapshot: DetectorSnapshot,
    val newlyCounted: Int,
    val reason: String
)
