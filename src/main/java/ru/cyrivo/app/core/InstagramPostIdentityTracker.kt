/*
 * Assigns stable logical keys to repeated sightings of feed posts. resolve either reuses the best
 * compatible stored entry or mints a new key, and matches tests a key the caller already holds
 * against the same compatibility rule. Both paths share the entries map and call update, which
 * refreshes the author, row, timestamp and recent raw fingerprints. A non-blank author that
 * differs always rejects an entry, and new entries trigger prune, which evicts the least recently
 * seen beyond maxEntries.
 */
package ru.cyrivo.app.core

import kotlin.math.abs

/**
 * Resolves Instagram feed posts to stable logical identities.
 *
 * A raw fingerprint is not treated as a permanent post ID: an observation joins
 * an existing entry when it repeats a known raw fingerprint, or when it comes
 * from the same author in a nearby row within the alias window.
 */
class InstagramPostIdentityTracker(
    private val rowTolerance: Int = 1,
    private val aliasWindowMs: Long = 120_000L,
    private val maxEntries: Int = 160
) {
    /**
     * A negative rowIndex counts as unknown, and rowIndexReliable decides whether row distance may
     * veto a known raw fingerprint.
     */
    data class Observation(
        val rawFingerprint: String,
        val authorFingerprint: String,
        val rowIndex: Int,
        val rowIndexReliable: Boolean
    )

    data class Resolution(
        val logicalKey: String,
        val reused: Boolean,
        val reason: String
    )

    /**
     * rawFingerprints keeps insertion order with the most recently seen value last, and update
     * caps it at eight.
     */
    private data class Entry(
        val logicalKey: String,
        var authorFingerprint: String,
        var rowIndex: Int,
        var rowIndexReliable: Boolean,
        var lastSeenMs: Long,
        val rawFingerprints: LinkedHashSet<String> = linkedSetOf()
    )

    /**
     * New keys are numbered from 1 after construction or reset, so keys stay unique until reset is
     * called.
     */
    private var sequence = 0L
    private val entries = LinkedHashMap<String, Entry>()

    fun reset() {
        entries.clear()
        sequence = 0L
    }

    fun resolve(observation: Observation, nowMs: Long): Resolution {
        val raw = observation.rawFingerprint.trim()
        if (raw.isBlank()) {
            return Resolution("", false, "IDENTITY_INVALID_RAW_V1")
        }
        val existing = findCompatibleEntry(observation, nowMs)
        if (existing != null) {
            val reason = compatibilityReason(existing, observation)
            update(existing, observation, nowMs)
            return Resolution(existing.logicalKey, true, reason)
        }

        // For example, raw "abc:1234567890XYZ" with sequence 3 gives "igp:3:1234567890"; a value
        // without ':' uses its own first ten characters, and "abc:" falls back to "raw".
        val rawToken = raw.substringAfter(':', raw).take(10).ifBlank { "raw" }
        sequence += 1L
        val logicalKey = "igp:$sequence:$rawToken"
        val entry = Entry(logicalKey, observation.authorFingerprint,
            observation.rowIndex, observation.rowIndexReliable, nowMs)
        entry.rawFingerprints.add(raw)
        entries[logicalKey] = entry
        prune()
        return Resolution(logicalKey, false, "IDENTITY_NEW_PHYSICAL_POST_V1")
    }

    /**
     * Unknown or pruned keys return false without creating an entry, and a successful match
     * refreshes the entry just as resolve does.
     */
    fun matches(logicalKey: String, observation: Observation, nowMs: Long): Boolean {
        if (logicalKey.isBlank()) return false
        val entry = entries[logicalKey] ?: return false
        if (!isCompatible(entry, observation, nowMs)) return false
        update(entry, observation, nowMs)
        return true
    }

    /**
     * Among compatible entries, those already holding this raw fingerprint rank first, then the
     * smallest reliable row distance, then the most recently seen.
     */
    private fun findCompatibleEntry(observation: Observation, nowMs: Long): Entry? {
        return entries.values
            .asSequence()
            .filter { isCompatible(it, observation, nowMs) }
            .sortedWith(compareBy<Entry> { if (it.rawFingerprints.contains(observation.rawFingerprint)) 0 else 1 }
                .thenBy {
                    if (it.rowIndexReliable && observation.rowIndexReliable) {
                        abs(it.rowIndex - observation.rowIndex)
                    } else {
                        // 999 ranks any pair with an unreliable row behind every pair whose
                        // reliable distance is smaller.
                        999
                    }
                }
                .thenByDescending { it.lastSeenMs })
            .firstOrNull()
    }

    private fun isCompatible(entry: Entry, observation: Observation, nowMs: Long): Boolean {
        val rawFingerprint = observation.rawFingerprint.trim()
        if (rawFingerprint.isBlank()) return false

        val sameAuthor = entry.authorFingerprint.isNotBlank() &&
            observation.authorFingerprint.isNotBlank() &&
            entry.authorFingerprint == observation.authorFingerprint
        val presentedDifferentAuthor = entry.authorFingerprint.isNotBlank() &&
            observation.authorFingerprint.isNotBlank() &&
            entry.authorFingerprint != observation.authorFingerprint
        if (presentedDifferentAuthor) return false

        // Example: entry row 2 and observation row 5, both reliable, with rowTolerance 1, are
        // trusted and not near, so even a known raw fingerprint is rejected.
        val trustedRowComparison = entry.rowIndexReliable && observation.rowIndexReliable &&
            entry.rowIndex >= 0 && observation.rowIndex >= 0
        // A negative row on either side is never near, so the new-fingerprint path always fails
        // without known rows.
        val nearRow = entry.rowIndex >= 0 && observation.rowIndex >= 0 &&
            abs(entry.rowIndex - observation.rowIndex) <= rowTolerance
        val sameRaw = entry.rawFingerprints.contains(rawFingerprint)
        // Recency only gates the new-fingerprint path; a known raw fingerprint matches at any age.
        val recentEnough = nowMs - entry.lastSeenMs <= aliasWindowMs

        return when {
            // A known raw fingerprint matches unless both rows are reliable and far apart.
            sameRaw -> !trustedRowComparison || nearRow
            // A new raw fingerprint needs the same author, a nearby row and a recent sighting.
            else -> sameAuthor && nearRow && recentEnough
        }
    }

    private fun compatibilityReason(entry: Entry, observation: Observation): String =
        if (entry.rawFingerprints.contains(observation.rawFingerprint)) {
            "IDENTITY_REUSED_RAW_V1"
        } else {
            "IDENTITY_REUSED_AUTHOR_NEAR_ROW_V1"
        }

    private fun update(entry: Entry, observation: Observation, nowMs: Long) {
        if (entry.authorFingerprint.isBlank() && observation.authorFingerprint.isNotBlank()) {
            entry.authorFingerprint = observation.authorFingerprint
        }
        // A reliable row always overwrites, while an unreliable one only fills in when the entry
        // has no reliable row, so a reliable row is never downgraded.
        if (observation.rowIndexReliable && observation.rowIndex >= 0) {
            entry.rowIndex = observation.rowIndex
            entry.rowIndexReliable = true
        } else if (!entry.rowIndexReliable && observation.rowIndex >= 0) {
            entry.rowIndex = observation.rowIndex
        }
        entry.lastSeenMs = nowMs
        // Removing before adding moves a repeated fingerprint to the end, so the trim below drops
        // the least recently seen one first.
        entry.rawFingerprints.remove(observation.rawFingerprint)
        entry.rawFingerprints.add(observation.rawFingerprint)
        while (entry.rawFingerprints.size > 8) {
            val first = entry.rawFingerprints.firstOrNull() ?: break
            entry.rawFingerprints.remove(first)
        }
    }

    private fun prune() {
        while (entries.size > maxEntries) {
            val oldest = entries.values.minByOrNull { it.lastSeenMs } ?: break
            entries.remove(oldest.logicalKey)
        }
    }
}
