/*
 * Allows a retry only while the expected nonblank key is still the pending one. With MAX_RETRIES
 * 2, only attempts 0 and 1 pass.
 */
package ru.cyrivo.app.core

object DwellRevalidationPolicy {
    const val MAX_RETRIES = 2
    const val RETRY_DELAY_MS = 120L

    fun shouldRetry(
        attempt: Int,
        expectedKey: String,
        currentKey: String,
        hasPending: Boolean,
    ): Boolean {
        if (!hasPending) return false
        if (expectedKey.isBlank()) return false
        if (currentKey != expectedKey) return false
        return attempt < MAX_RETRIES
    }
}
