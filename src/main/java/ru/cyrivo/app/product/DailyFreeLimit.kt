/*
 * Persists a free allowance of short views, kept within 0..500, and splits a snapshot's short-view
 * total into the free part and the charged excess.
 */
package ru.cyrivo.app.product

import android.content.Context

import ru.cyrivo.app.core.DetectorSnapshot

object DailyFreeLimit {
    private const val PREFS = "tm_daily_free_limit"
    private const val KEY_LIMIT = "shortViews"
    const val DEFAULT_LIMIT = 20

    fun get(context: Context): Int {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_LIMIT, DEFAULT_LIMIT)
        // Clamped on read too, so a value stored out of range still comes back within 0..500.
        return raw.coerceIn(0, 500)
    }

    fun set(context: Context, value: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(KEY_LIMIT, value.coerceIn(0, 500))
            .apply()
    }

    fun shortViews(snapshot: DetectorSnapshot): Int {
        return snapshot.reelCount + snapshot.vkClipCount + snapshot.tiktokDiagnosticCount
    }

    /**
     * With 25 views and limit 20, freeUsed is 20 and chargedShortViews is 5; a negative limit
     * counts as 0, so every view is charged.
     */
    fun freeUsed(snapshot: DetectorSnapshot, freeLimit: Int): Int {
        return shortViews(snapshot).coerceAtMost(freeLimit.coerceAtLeast(0))
    }

    fun chargedShortViews(snapshot: DetectorSnapshot, freeLimit: Int): Int {
        return (shortViews(snapshot) - freeLimit.coerceAtLeast(0)).coerceAtLeast(0)
    }
}
