/*
 * Pure helpers that pick which vertical span to use for a header and where an anchor line sits in
 * the viewport.
 */
package ru.cyrivo.app.core

object FeedGeometryPolicy {
    data class VerticalBounds(val top: Int, val bottom: Int)

    fun effectiveHeaderBounds(
        headerTop: Int,
        headerBottom: Int,
        rowTop: Int,
        rowBottom: Int,
    ): VerticalBounds {
        val headerValid = headerBottom > headerTop
        val rowValid = rowBottom > rowTop
        /**
         * Row bounds are used only when the header span is empty or inverted and the row span is
         * not. Otherwise the header bounds are returned, even if both spans are invalid.
         */
        return if (!headerValid && rowValid) {
            VerticalBounds(rowTop, rowBottom)
        } else {
            VerticalBounds(headerTop, headerBottom)
        }
    }

    /**
     * Example: top 100, height 800, fraction 0.25 gives 200, which is raised to 260, so the result
     * is 360.
     */
    fun anchorBottom(
        viewportTop: Int,
        viewportHeight: Int,
        fraction: Double,
        minimumPx: Int = 260,
    ): Int = viewportTop + (viewportHeight.coerceAtLeast(1) * fraction)
        .toInt()
        .coerceAtLeast(minimumPx)
}
