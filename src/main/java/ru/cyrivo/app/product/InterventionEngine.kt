/*
 * Loads and saves the short-form reminder settings and decides when a reminder is due, keeping all
 * state in the tm_intervention preferences. evaluate compares the total short-form count with the
 * threshold through ProductPolicy. evaluateSession instead counts only views since a session base,
 * which it stores with the last cumulative count and the time of the last increase. The lastBucket
 * key holds the multiple of the threshold already shown, so callers check shouldShowAgain before
 * showing and call markShown afterwards. Session restarts, a falling tracked count and
 * resetReminderHistory clear lastBucket, so reminders can fire again.
 */
package ru.cyrivo.app.product

import android.content.Context
import android.content.SharedPreferences
import ru.cyrivo.app.core.DetectorSnapshot
import ru.cyrivo.app.product.ProductPolicy.Decision
import ru.cyrivo.app.product.ProductPolicy.InterventionSettings
import ru.cyrivo.app.product.ProductPolicy.Reason

object InterventionEngine {
    private const val PREFS = "tm_intervention"
    /**
     * Five minutes, 300000 ms, between count increases ends a session.
     */
    private const val SESSION_GAP_MS = 5 * 60_000L

    fun load(context: Context): InterventionSettings {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The threshold defaults to 30 and is clamped to 5..500 on both read and write.
        return InterventionSettings(
            shortFormThreshold = p.getInt("short", 30).coerceIn(5, 500),
            enabled = p.getBoolean("enabled", true),
        )
    }

    fun save(context: Context, settings: InterventionSettings) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("short", settings.shortFormThreshold.coerceIn(5, 500))
            .putBoolean("enabled", settings.enabled)
            .apply()
    }

    fun evaluate(context: Context, snapshot: DetectorSnapshot): Decision =
        ProductPolicy.evaluate(load(context), snapshot)

    fun evaluateSession(context: Context, snapshot: DetectorSnapshot, nowMs: Long = System.currentTimeMillis()): Decision {
        val settings = load(context)
        if (!settings.enabled) return Decision(false)
        val threshold = settings.shortFormThreshold.coerceIn(5, 500)
        val cumulative = snapshot.reelCount + snapshot.vkClipCount + snapshot.tiktokDiagnosticCount

        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var lastCumulative = p.getInt("sessionLastCumulative", -1)
        var base = p.getInt("sessionBaseCumulative", 0)
        var lastIncrementAt = p.getLong("sessionLastIncrementAt", 0L)
        var resetBucket = false
        when {
            // On the first call the base is set one below the current count, so this view counts
            // as 1: cumulative 12 gives base 11 and sessionCount 1.
            lastCumulative < 0 -> {
                base = (cumulative - 1).coerceAtLeast(0)
                lastCumulative = cumulative
                lastIncrementAt = nowMs
                resetBucket = true
            }
            // A drop in the cumulative count restarts the session with base 0, so the whole new
            // count belongs to it.
            cumulative < lastCumulative -> {
                base = 0
                lastCumulative = cumulative
                lastIncrementAt = nowMs
                resetBucket = true
            }
            cumulative > lastCumulative -> {
                // Пауза дольше SESSION_GAP_MS начинает новую сессию.
                if (lastIncrementAt > 0L && nowMs - lastIncrementAt > SESSION_GAP_MS) {
                    // After a long pause only views past the previous count are counted: last 40,
                    // now 43 after six minutes gives base 40 and sessionCount 3. An unchanged
                    // count matches no branch, so the gap is always measured from the last
                    // increase.
                    base = lastCumulative.coerceAtLeast(0)
                    resetBucket = true
                }
                lastCumulative = cumulative
                lastIncrementAt = nowMs
            }
        }
        val sessionCount = (cumulative - base).coerceAtLeast(0)
        val edit = p.edit()
            .putInt("sessionLastCumulative", lastCumulative)
            .putInt("sessionBaseCumulative", base)
            .putLong("sessionLastIncrementAt", lastIncrementAt)
        // Clearing lastBucket on a restart lets the new session's first threshold multiple trigger
        // a reminder.
        if (resetBucket) edit.remove("lastBucket")
        edit.apply()

        return if (sessionCount >= threshold) Decision(true, Reason.SHORT_FORM, sessionCount, threshold) else Decision(false, Reason.NONE, sessionCount, threshold)
    }

    fun trackCount(context: Context, current: Int) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = p.getInt("lastObservedCount", 0)
        val e = p.edit().putInt("lastObservedCount", current.coerceAtLeast(0))
        // A count lower than the last one observed clears the shown bucket.
        if (current < last) e.remove("lastBucket")
        e.apply()
    }

    fun shouldShowAgain(context: Context, decision: Decision): Boolean {
        if (!decision.shouldIntervene || decision.threshold <= 0) return false
        // The bucket is the number of whole thresholds reached: 65 / 30 = 2. The stored value
        // defaults to 0, so the first reminder comes at bucket 1, then once per further multiple.
        val bucket = decision.current / decision.threshold
        val last = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("lastBucket", 0)
        return last < bucket
    }

    fun markShown(context: Context, decision: Decision) {
        if (!decision.shouldIntervene || decision.threshold <= 0) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("lastBucket", decision.current / decision.threshold)
            .apply()
    }

    /**
     * Settings and lastObservedCount are kept; only reminder and session state is cleared.
     */
    fun resetReminderHistory(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("lastBucket")
            .remove("sessionLastCumulative")
            .remove("sessionBaseCumulative")
            .remove("sessionLastIncrementAt")
            .apply()
    }
}
