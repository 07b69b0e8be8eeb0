/*
 * Holds one scroll event fed to the detectors. Indices and scrollY default to -1, which
 * ReelDetector treats as no index.
 */
package ru.cyrivo.app.core

data class ScrollSample(
    val packageName: String,
    val eventTimeMs: Long,
    val deltaY: Int,
    val fromIndex: Int = -1,
    val toIndex: Int = -1,
    val itemCount: Int = -1,
    // diagnostics of the event source node
    val className: String = "",
    val sourceViewId: String = "",
    val scrollY: Int = -1
)
