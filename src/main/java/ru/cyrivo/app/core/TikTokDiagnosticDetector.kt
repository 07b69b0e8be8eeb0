package ru.cyrivo.app.core

import kotlin.math.roundToInt

/**
 * Счётчик TikTok работает только от основного ViewPager ленты:
 * id совпадает с mainPagerId или содержит viewpager, а класс содержит viewpager.
 * Остальные события не увеличивают счётчик. Страницы считаются по разнице scrollY.
 */
class TikTokDiagnosticDetector(
    private val mainPagerId: String = "com.zhiliaoapp.musically:id/viewpager",
    private val minAcceptIntervalMs: Long = 120L
) {
    private var count = 0
    /**
     * This is far below any event time, so the first page is not held back by the debounce.
     */
    private var lastAcceptedAt = Long.MIN_VALUE / 4L
    private var lastCountedPage: Int? = null

    fun reset() {
        count = 0
        lastAcceptedAt = Long.MIN_VALUE / 4L
        lastCountedPage = null
    }

    /**
     * The debounce time is kept; only the page baseline is cleared.
     */
    fun seed(existingCount: Int) {
        count = existingCount.coerceAtLeast(0)
        lastCountedPage = null
    }

    fun currentCount(): Int = count

    data class Result(
        val newlyCandidate: Int = 0,
        val totalCandidates: Int = 0,
        val reason: String = "TIKTOK_WAITING",
        val classifiedAs: String = "unknown"
    )

    fun onScroll(sample: ScrollSample, viewportHeightPx: Int): Result {
        val viewId = sample.sourceViewId
        val cls = sample.className.lowercase()
        /**
         * Both the id and the lowercased class name must mention viewpager.
         */
        val isMainPager = (viewId == mainPagerId || viewId.endsWith(":id/viewpager") || viewId.contains("viewpager")) &&
            cls.contains("viewpager")

        if (!isMainPager) {
            return Result(0, count, "TIKTOK_NON_MAIN_PAGER_IGNORED", "ignored")
        }

        // Нужны реальная высота экрана, координата scrollY и скролл вперёд.
        if (viewportHeightPx < 800 || sample.scrollY < 0 || sample.deltaY <= 0) {
            return Result(0, count, "TIKTOK_NO_USABLE_SCROLL", "feed")
        }

        // Если scrollY выглядит как многократный рывок, не считаем страницы по этому значению;
        // ставим baseline по текущей странице и ждём обычного непрерывного скролла.
        if (sample.deltaY > viewportHeightPx.toDouble() * 1.5) {
            // Example: viewport 2000, deltaY 4000, scrollY 5000 gives a baseline of page 3 (2.5
            // rounds up), with no count.
            lastCountedPage = (sample.scrollY.toDouble() / viewportHeightPx.toDouble()).roundToInt()
            return Result(0, count, "TIKTOK_SCROLLY_REBASE", "feed")
        }

        /**
         * Example: viewport 2000, scrollY 2100, deltaY 1200 gives previous round(0.45) = 0 and
         * current round(1.05) = 1, so one new page.
         */
        val previousPage = ((sample.scrollY - sample.deltaY).toDouble() / viewportHeightPx.toDouble()).roundToInt()
        val currentPage = (sample.scrollY.toDouble() / viewportHeightPx.toDouble()).roundToInt()

        if (currentPage <= previousPage) {
            return Result(0, count, "TIKTOK_SAME_PAGE_SCROLL", "feed")
        }
        /**
         * Pages only move forward: once page 4 is counted, pages up to 4 are ignored until reset
         * or seed.
         */
        if (lastCountedPage != null && currentPage <= lastCountedPage!!) {
            return Result(0, count, "TIKTOK_DUPLICATE_OR_REVERSE", "feed")
        }
        /**
         * A debounced event leaves lastCountedPage unchanged, so the same page can still count on
         * a later event.
         */
        if (sample.eventTimeMs - lastAcceptedAt < minAcceptIntervalMs) {
            return Result(0, count, "TIKTOK_DEBOUNCE", "feed")
        }

        count++
        lastAcceptedAt = sample.eventTimeMs
        lastCountedPage = currentPage
        return Result(1, count, "TIKTOK_NEW_VIEW_V1", "feed")
    }
}
