/*
 * Counts Instagram feed posts from accessibility snapshots of the feed list. On each scroll
 * sample, onMainFeedScroll collects the profile-header rows under the feed node and keeps those
 * near the viewport whose top is at or above an anchor line. It takes the lowest of them and turns
 * it into a logical key through InstagramPostIdentityTracker. That key goes to DwellCandidateGate,
 * which may confirm the previously pending post when a different candidate arrives.
 * confirmPendingIfMature counts a pending candidate once its dwell has elapsed, and both paths add
 * to count and record lastAcceptedFingerprint. Child and found nodes are recycled in finally
 * blocks once traversal is done.
 */
package ru.cyrivo.app.core

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import java.security.MessageDigest
import java.util.Locale

/**
 * Счётчик постов Instagram Feed.
 *
 *  - Candidate = строка с profile header, видимая в ленте и не ниже нижней
 *    границы верхней полосы.
 *  - Пост засчитывается после dwell-ожидания или при переходе к следующему
 *    кандидату через DwellCandidateGate.
 *  - На reverse scroll не считаем.
 */
class FeedDetector(
    private val profileHeaderViewId: String = "com.instagram.android:id/row_feed_profile_header",
    private val profileNameViewId: String = "com.instagram.android:id/row_feed_photo_profile_name",
    /** Ориентировочная высота фиксированной шапки/клейкого хедера Instagram (доля экрана). */
    private val anchorFraction: Double = 0.19,
    /** Задержка засчёта. */
    private val dwellMs: Long = 1000L
) {
    /** Сырой кандидат header в анализируемом слепке. */
    private data class HeaderCandidate(
        val top: Int,
        val bottom: Int,
        val rowTop: Int,
        val rowBottom: Int,
        val rowIndex: Int,
        val rowIndexReliable: Boolean,
        val slot: Int,
        val rawFingerprint: String,
        val authorFingerprint: String
    )

    /**
     * Diagnostic snapshot of one scroll decision; the -1 and empty-string defaults mean no header
     * was selected or no identity was resolved.
     */
    data class Result(
        val newlyCountedPosts: Int,
        val totalPosts: Int,
        val reason: String,
        val headerInBand: Boolean,
        val headerTopPx: Int = -1,
        val headerRowIndex: Int = -1,
        val anchorBottomPx: Int = -1,
        val candidateFingerprint: String = "",
        val rawCandidateFingerprint: String = "",
        val candidateAuthorFingerprint: String = "",
        val identityReason: String = "",
        val fingerprintChanged: Boolean = false,
        val verticalConfirmed: Boolean = false,
        val pendingStarted: Boolean = false,
        val pendingRemainingMs: Long = -1L,
        val boundaryConfirmedPrevious: Boolean = false
    )

    /** Логический отпечаток последнего засчитанного поста. */
    private var lastAcceptedFingerprint: String = ""
    /**
     * Running total of counted posts; it only grows through gate confirmations, seedCount or
     * reset.
     */
    private var count = 0
    /**
     * fromIndex of the previous sample, or -1 when none has been seen; the reverse-scroll check
     * needs a non-negative value here.
     */
    private var lastFromIndex = -1
    /**
     * Holds the single pending candidate and its dwell timer; every count increment in this class
     * comes from its confirmations.
     */
    private val dwellGate = DwellCandidateGate(dwellMs)
    /**
     * Maps raw and author fingerprints plus row index to a logical key; it is only fed on forward
     * scrolls.
     */
    private val identityTracker = InstagramPostIdentityTracker()

    fun currentCount(): Int = count
    /**
     * Negative seeds are clamped, so seedCount(-3) gives 0; pending and identity state are left as
     * they are.
     */
    fun seedCount(value: Int) {
        count = value.coerceAtLeast(0)
    }
    /**
     * Also clears lastFromIndex, so the first sample after a reset can never be classed as
     * reverse.
     */
    fun reset() {
        count = 0
        lastFromIndex = -1
        lastAcceptedFingerprint = ""
        dwellGate.reset()
        identityTracker.reset()
    }

    /**
     * Засчитывает ожидающего кандидата, если его dwell уже истёк.
     */
    fun confirmPendingIfMature(nowMs: Long): Int {
        // The key is read before confirmIfMature so that lastAcceptedFingerprint names the
        // candidate that was pending when this call began.
        val before = dwellGate.currentPendingKey()
        val confirmed = dwellGate.confirmIfMature(nowMs)
        if (confirmed > 0) {
            count += confirmed
            lastAcceptedFingerprint = before
        }
        return confirmed
    }

    /**
     * Сбрасывает ожидание засчёта Feed.
     */
    fun cancelPending() {
        dwellGate.cancelPending()
    }

    fun hasPendingUncounted(): Boolean = dwellGate.hasPendingUncounted()

    fun pendingRemainingMs(nowMs: Long): Long? = dwellGate.remainingMs(nowMs)

    /** Ключ ожидающего кандидата. */
    fun pendingKey(): String = dwellGate.currentPendingKey()

    /** Содержит ли текущее Feed-дерево тот же ожидающий кандидат. */
    fun isPendingCandidateCurrent(source: AccessibilityNodeInfo?, nowMs: Long): Boolean {
        // Without a source, or with nothing pending, there is nothing to compare against.
        if (source == null || !dwellGate.hasPendingUncounted()) return false
        val banner = Rect()
        runCatching { source.getBoundsInScreen(banner) }
        // If getBoundsInScreen failed, the Rect stays empty with zero height, which also ends the
        // check.
        if (banner.height() <= 0) return false
        val expectedKey = dwellGate.currentPendingKey()
        // Passing -1 makes the fallback row index equal the slot. Headers are kept if their bottom
        // is within 120 px above the viewport top and their top is above its bottom, and it is
        // enough for one of them to match the pending key.
        return collectHeaders(source, -1)
            .filter { head -> head.bottom > banner.top - 120 && head.top < banner.bottom }
            .any { head -> identityTracker.matches(expectedKey, head.toObservation(), nowMs) }
    }

    /**
     * Handles one scroll sample: selects the candidate header, classifies the sample, forwards
     * forward-scroll candidates to the dwell gate and returns the count plus diagnostics.
     */
    fun onMainFeedScroll(source: AccessibilityNodeInfo?, sample: ScrollSample): Result {
        // lastFromIndex is still updated here, so the next sample compares its direction against
        // this one.
        if (source == null) {
            lastFromIndex = sample.fromIndex
            return Result(0, count, "FEED_SOURCE_NULL_V11", false)
        }

        var newlyCounted = 0
        val reason: String
        val bannerRect = Rect()
        runCatching { source.getBoundsInScreen(bannerRect) }

        // Height is kept at least 1 so the anchor computation never receives zero, even when
        // bounds could not be read.
        val bannerHeight = bannerRect.height().coerceAtLeast(1)
        // Нижняя граница стабильной полосы Instagram.
        val anchorPx = FeedGeometryPolicy.anchorBottom(
            viewportTop = bannerRect.top,
            viewportHeight = bannerHeight,
            fraction = anchorFraction
        )
        // Явный обратный скролл: большой отрицательный deltaY и уменьшение fromIndex.
        val reverse = sample.deltaY < -120 && lastFromIndex >= 0 &&
            sample.fromIndex >= 0 && sample.fromIndex < lastFromIndex

        // Example with the viewport top at 0 and the anchor at 400: a header with top 350 and
        // bottom 420 is kept; one with top 450 is dropped; one with bottom -100 is kept because
        // -100 > -120.
        val headers = collectHeaders(source, sample.fromIndex).filter {
            // Header должен быть в видимой зоне и не ниже нижней границы полосы.
            it.bottom > bannerRect.top - 120 && it.top <= anchorPx
        }

        // Берём кандидата, который фактически глубже всех зашёл под верхнюю границу полосы.
        val best = headers.maxByOrNull { it.top }
        // The largest top is the lowest header still above the anchor.
        // On reverse the tracker is not fed at all, so identity state only advances on forward
        // scrolls.
        val identityResult = if (best != null && !reverse) {
            // Example for the reverse check above: with lastFromIndex 5, a sample with fromIndex 4
            // and deltaY -300 is reverse, while deltaY -100 or fromIndex 5 is not, so those
            // samples still reach this call.
            identityTracker.resolve(best.toObservation(), sample.eventTimeMs)
        } else null
        // A blank key means no identity was resolved, either because there was no header, the
        // scroll was reverse, or the tracker returned a blank key.
        val candidateLogicalFp = identityResult?.logicalKey ?: ""
        val candidateChangedSinceAccepted = candidateLogicalFp.isNotBlank() &&
            candidateLogicalFp != lastAcceptedFingerprint
        // These flags only become true in the final branch, where the gate is actually called.
        var pendingStarted = false
        var boundaryConfirmedPrevious = false
        // The order matters: a missing header is reported before reverse, and reverse before an
        // invalid key, so each sample gets exactly one reason.
        if (best == null) {
            reason = "WAITING_FEED_HEADER_V11"
        } else if (reverse) {
            reason = "FEED_REVERSE_NOT_COUNTED_V11"
        } else if (candidateLogicalFp.isBlank()) {
            reason = "FEED_CANDIDATE_INVALID_V11"
        } else {
            // Любой candidate передаём в state machine; она может засчитать
            // предыдущий пост при переходе к новому.
            val dwell = dwellGate.onCandidateWithBoundaryConfirmation(
                candidateLogicalFp,
                sample.eventTimeMs
            )
            // Boundary confirmation: when a new candidate replaces a pending one, the gate can
            // count the previous post, and that post becomes the last accepted fingerprint.
            if (dwell.newlyConfirmedPrevious > 0) {
                newlyCounted += dwell.newlyConfirmedPrevious
                count += dwell.newlyConfirmedPrevious
                lastAcceptedFingerprint = dwell.confirmedPreviousKey
                boundaryConfirmedPrevious = true
            }
            // The reason combines the gate's state for the new candidate with whether the previous
            // one was confirmed in the same call.
            reason = when (dwell.state) {
                DwellCandidateGate.CandidateState.STARTED -> {
                    pendingStarted = true
                    if (boundaryConfirmedPrevious) {
                        "FEED_BOUNDARY_CONFIRMED_PREVIOUS_AND_STARTED_V11"
                    } else {
                        "FEED_DWELL_STARTED_V11"
                    }
                }
                DwellCandidateGate.CandidateState.WAITING -> {
                    if (boundaryConfirmedPrevious) {
                        "FEED_BOUNDARY_CONFIRMED_PREVIOUS_V11"
                    } else {
                        "FEED_DWELL_WAIT_V11"
                    }
                }
                DwellCandidateGate.CandidateState.ALREADY_COUNTED -> {
                    if (boundaryConfirmedPrevious) {
                        "FEED_BOUNDARY_CONFIRMED_PREVIOUS_ALREADY_COUNTED_V11"
                    } else {
                        "FEED_ALREADY_COUNTED_V11"
                    }
                }
                DwellCandidateGate.CandidateState.INVALID -> {
                    "FEED_CANDIDATE_INVALID_V11"
                }
            }
        }
        // Recorded for reverse and counted samples alike, so direction is always judged against
        // the latest non-null sample.
        lastFromIndex = sample.fromIndex

        // pendingRemainingMs falls back to -1 when the gate reports no remaining time.
        return Result(
            newlyCountedPosts = newlyCounted,
            totalPosts = count,
            reason = reason,
            headerInBand = best != null,
            headerTopPx = best?.top ?: -1,
            headerRowIndex = best?.rowIndex ?: -1,
            anchorBottomPx = anchorPx,
            candidateFingerprint = candidateLogicalFp,
            rawCandidateFingerprint = best?.rawFingerprint.orEmpty(),
            candidateAuthorFingerprint = best?.authorFingerprint.orEmpty(),
            identityReason = identityResult?.reason.orEmpty(),
            fingerprintChanged = candidateChangedSinceAccepted,
            verticalConfirmed = !reverse,
            pendingStarted = pendingStarted,
            pendingRemainingMs = dwellGate.remainingMs(sample.eventTimeMs) ?: -1L,
            boundaryConfirmedPrevious = boundaryConfirmedPrevious
        )
    }

    /**
     * Bridges the internal candidate to the tracker's input; only the fingerprints and row index
     * take part in identity.
     */
    private fun HeaderCandidate.toObservation(): InstagramPostIdentityTracker.Observation =
        InstagramPostIdentityTracker.Observation(
            rawFingerprint,
            authorFingerprint,
            rowIndex,
            rowIndexReliable
        )

    /** Все header в видимой зоне ленты с адаптерной позицией строки, если доступна. */
    private fun collectHeaders(
        source: AccessibilityNodeInfo,
        firstVisibleIndex: Int
    ): List<HeaderCandidate> {
        // Walks only the direct children of the feed node, treating each child as one feed row.
        val out = mutableListOf<HeaderCandidate>()
        val childCount = source.childCount
        for (slot in 0 until childCount) {
            // A child that is null or throws is skipped, and its slot number is not reused.
            val child = safeChild(source, slot) ?: continue
            try {
                // A `continue` here still runs the outer finally, so the row node is recycled even
                // when it has no header.
                val header = findByViewId(child, profileHeaderViewId) ?: continue
                try {
                    val headerRect = Rect()
                    val rowRect = Rect()
                    runCatching { header.getBoundsInScreen(headerRect) }
                    runCatching { child.getBoundsInScreen(rowRect) }
                    // The adapter position comes from collectionItemInfo, and -1 means it is not
                    // available.
                    val adapterRowIndex = collectionRowIndex(child)
                    val rowIndexReliable = adapterRowIndex >= 0
                    // Example fallback: firstVisibleIndex 10 and slot 2 give 12; with
                    // firstVisibleIndex -1 the index is just 2.
                    val rowIndex = if (rowIndexReliable) {
                        adapterRowIndex
                    } else {
                        // Запасной индекс: позиция относительно первого видимого элемента.
                        if (firstVisibleIndex >= 0) firstVisibleIndex + slot else slot
                    }
                    // Сначала семантический отпечаток строки без кнопок и счётчиков;
                    // если он пуст, остаётся структурный fallback.
                    val effectiveFingerprint = stableSemanticFingerprint(child, header)
                        .takeIf { it.isNotBlank() }
                        ?.let { "sem:$it" }
                        ?: "struct:${structuralFingerprint(child)}"
                    // Empty when the header has no profile-name node or the name yields no usable
                    // tokens.
                    val authorFingerprint = stableAuthorFingerprint(header)

                    // The candidate's top and bottom come from this policy, which combines the
                    // header rect with its row rect rather than using the raw header rect alone.
                    val effectiveHeaderBounds = FeedGeometryPolicy.effectiveHeaderBounds(
                        headerTop = headerRect.top,
                        headerBottom = headerRect.bottom,
                        rowTop = rowRect.top,
                        rowBottom = rowRect.bottom
                    )

                    // The "sem:" and "struct:" prefixes keep semantic and structural fingerprints
                    // from ever being equal to each other.
                    out += HeaderCandidate(
                        effectiveHeaderBounds.top,
                        effectiveHeaderBounds.bottom,
                        rowRect.top,
                        rowRect.bottom,
                        rowIndex,
                        rowIndexReliable,
                        slot,
                        effectiveFingerprint,
                        authorFingerprint
                    )
                } finally {
                    // The header is a separate copy made by obtain in findByViewId, so it is
                    // recycled on its own.
                    runCatching { header.recycle() }
                }
            } finally {
                runCatching { child.recycle() }
            }
        }
        return out
    }

    /** Отпечаток автора по имени профиля. */
    private fun stableAuthorFingerprint(header: AccessibilityNodeInfo): String {
        // Dynamic filtering is off here, so the name subtree contributes text even if its ids look
        // volatile.
        val name = findByViewId(header, profileNameViewId) ?: return ""
        return try {
            val tokens = ArrayList<String>(4)
            collectSemanticTokens(name, 0, tokens, ignoreDynamic = false)
            if (tokens.isEmpty()) "" else tokens.joinToString("|").sha256Short()
        } finally {
            runCatching { name.recycle() }
        }
    }

    /**
     * Fingerprint строится из normalized текста/content-description row и header,
     * но игнорирует живые счётчики и кнопки.
     */
    private fun stableSemanticFingerprint(
        row: AccessibilityNodeInfo,
        header: AccessibilityNodeInfo
    ): String {
        // The token list is capped at 24 by collectSemanticTokens across all three walks together.
        val tokens = ArrayList<String>(24)
        // When a name node exists, only the name represents the header; otherwise the whole header
        // is walked with volatile ids filtered.
        val name = findByViewId(header, profileNameViewId)
        if (name != null) {
            try {
                collectSemanticTokens(name, 0, tokens, ignoreDynamic = false)
            } finally {
                runCatching { name.recycle() }
            }
        } else {
            collectSemanticTokens(header, 0, tokens, ignoreDynamic = true)
        }
        // skipProfileHeader prunes the header subtree from the row walk, so header text is not
        // added a second time.
        collectSemanticTokens(
            node = row,
            depth = 0,
            out = tokens,
            ignoreDynamic = true,
            skipProfileHeader = true
        )
        // An empty result tells collectHeaders to fall back to the structural fingerprint.
        return if (tokens.isEmpty()) "" else tokens.joinToString("|").sha256Short()
    }

    private fun collectSemanticTokens(
        node: AccessibilityNodeInfo,
        depth: Int,
        out: MutableList<String>,
        ignoreDynamic: Boolean,
        skipProfileHeader: Boolean = false
    ) {
        // Depth-first walk limited to depth 5 and a shared budget of 24 tokens; an entry check
        // plus the loop check stop it once full.
        if (depth > 5 || out.size >= 24) return
        val id = runCatching { node.viewIdResourceName }.getOrNull()
            ?.lowercase(Locale.ROOT).orEmpty()
        // Ids are compared case-insensitively, and a match prunes the whole subtree, not just this
        // node.
        if (skipProfileHeader && id == profileHeaderViewId.lowercase(Locale.ROOT)) return
        // Volatile subtrees such as like or share controls are pruned so changing counters do not
        // alter the fingerprint.
        if (ignoreDynamic && isVolatileSemanticNode(id)) return
        runCatching { node.text }.getOrNull()?.let { addSemanticToken(out, it) }
        runCatching { node.contentDescription }.getOrNull()
            ?.let { addSemanticToken(out, it) }
        // At most 16 children of any node are visited.
        val n = node.childCount.coerceAtMost(16)
        for (i in 0 until n) {
            if (out.size >= 24) break
            val c = safeChild(node, i) ?: continue
            try {
                collectSemanticTokens(
                    node = c,
                    depth = depth + 1,
                    out = out,
                    ignoreDynamic = ignoreDynamic,
                    skipProfileHeader = skipProfileHeader
                )
            } finally {
                runCatching { c.recycle() }
            }
        }
    }

    private fun addSemanticToken(
        out: MutableList<String>,
        value: CharSequence?
    ) {
        // Normalization: trim, collapse whitespace runs to one space, and keep at most 180 chars.
        val text = value?.toString()
            ?.trim()
            ?.replace(Regex("\\s+"), " ")
            ?.take(180)
            .orEmpty()
        // A token needs at least 2 chars and at least one letter, so "12" and "a" are dropped
        // while "ok" is kept.
        if (text.length >= 2 && text.any { it.isLetter() }) out += text
    }

    private fun isVolatileSemanticNode(id: String): Boolean {
        // Nodes without an id are never treated as volatile, so their text is still collected.
        if (id.isBlank()) return false
        // These are plain substring tests on the lowercased id, so any id containing one of these
        // fragments counts as volatile.
        return id.contains("like") ||
            id.contains("comment") ||
            id.contains("share") ||
            id.contains("repost") ||
            id.contains("save") ||
            id.contains("bookmark") ||
            id.contains("follow") ||
            id.contains("ufi") ||
            id.contains("social_context") ||
            id.contains("secondary_label") ||
            id.contains("view_count") ||
            id.contains("reaction") ||
            id.contains("row_feed_view_group_buttons") ||
            id.contains("row_feed_button")
    }

    /**
     * Any exception or missing collection info yields -1, which marks the row index as unreliable.
     */
    private fun collectionRowIndex(node: AccessibilityNodeInfo): Int =
        runCatching { node.collectionItemInfo?.rowIndex ?: -1 }.getOrDefault(-1)

    /**
     * Keeps the first 8 digest bytes as 16 lowercase hex chars.
     */
    private fun String.sha256Short(): String = runCatching {
        val d = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
        // If the digest fails, the fallback is the string's hashCode printed as unsigned hex.
        d.take(8).joinToString("") { "%02x".format(it) }
    }.getOrElse { hashCode().toUInt().toString(16) }

    /**
     * Describes the shape of the row rather than its text: each node becomes
     * depth:id:class:childCount, and the joined tokens are hashed to unsigned hex.
     */
    private fun structuralFingerprint(root: AccessibilityNodeInfo): String {
        val parts = ArrayList<String>(40)
        collectStructureTokens(root, 0, parts)
        return parts.joinToString("|").hashCode().toUInt().toString(16)
    }

    private fun collectStructureTokens(
        node: AccessibilityNodeInfo,
        depth: Int,
        out: MutableList<String>
    ) {
        // Limited to depth 3 and 48 tokens, with at most 12 children visited per node.
        if (depth > 3 || out.size >= 48) return
        val id = runCatching { node.viewIdResourceName ?: "" }.getOrDefault("")
        val clazz = runCatching { node.className?.toString().orEmpty() }.getOrDefault("")
        out += "$depth:$id:$clazz:${node.childCount}"
        val n = node.childCount.coerceAtMost(12)
        for (i in 0 until n) {
            if (out.size >= 48) break
            val c = safeChild(node, i) ?: continue
            try {
                collectStructureTokens(c, depth + 1, out)
            } finally {
                runCatching { c.recycle() }
            }
        }
    }

    /** Рекурсивный поиск первого узла с данным resource-id. */
    private fun findByViewId(
        root: AccessibilityNodeInfo,
        target: String
    ): AccessibilityNodeInfo? {
        // Depth-first pre-order search that returns the first match. It returns a copy made by
        // obtain because the traversal node itself is recycled in the caller's finally.
        if (runCatching { root.viewIdResourceName }.getOrNull() == target) {
            return AccessibilityNodeInfo.obtain(root)
        }
        val n = root.childCount
        for (i in 0 until n) {
            val c = safeChild(root, i) ?: continue
            try {
                val found = findByViewId(c, target)
                if (found != null) return found
            } finally {
                runCatching { c.recycle() }
            }
        }
        return null
    }

    /**
     * Any exception from getChild becomes null, and callers skip that index.
     */
    private fun safeChild(node: AccessibilityNodeInfo, index: Int): AccessibilityNodeInfo? =
        runCatching { node.getChild(index) }.getOrNull()
}
