/*
 * Turns cumulative detector counters into queued view-count events by keeping the last seen counts
 * in private preferences and enqueuing only the growth since then. captureAcceptedCounterDeltas
 * calls initialize itself when the initialized flag is missing, and that first call only stores a
 * baseline, emitting nothing. Each later capture compares the snapshot with the stored day and
 * counts, enqueues one SHORT_VIEW_BATCH for each source with a positive difference, and then
 * stores the snapshot as the new baseline.
 */
package ru.cyrivo.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONObject
import ru.cyrivo.app.core.DetectorSnapshot
import ru.cyrivo.app.product.DailyFreeLimit

object DetectorEventBridge {
    private const val PREFS = "tm_data_bridge_v055"
    private const val KEY_DAY = "day"
    private const val KEY_REELS = "reels"
    private const val KEY_TIKTOK = "tiktok"
    private const val KEY_VK = "vk"
    private const val KEY_INITIALIZED = "initialized"

    fun initialize(context: Context, dayKey: String, snapshot: DetectorSnapshot) {
        TmLocalDatabase.get(context).ensureIdentity()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Seeding happens only once, so counts already on the detector at first launch are never
        // reported as views.
        if (!prefs.getBoolean(KEY_INITIALIZED, false)) {
            prefs.edit()
                .seed(dayKey, snapshot)
                .putBoolean(KEY_INITIALIZED, true)
                .apply()
        }
    }

    fun captureAcceptedCounterDeltas(context: Context, dayKey: String, snapshot: DetectorSnapshot) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(KEY_INITIALIZED, false)) {
            initialize(context, dayKey, snapshot)
            return
        }

        val sameDay = prefs.getString(KEY_DAY, null) == dayKey
        if (!sameDay) {
            // Здесь только корректно начинаем новый день без сохранения старых значений.
            prefs.edit().seed(dayKey, DetectorSnapshot()).apply()
        }

        val previousReels = prefs.getInt(KEY_REELS, 0)
        val previousTikTok = prefs.getInt(KEY_TIKTOK, 0)
        val previousVk = prefs.getInt(KEY_VK, 0)

        val db = TmLocalDatabase.get(context)
        db.enqueueDelta(context, ClientEventSource.INSTAGRAM_REELS, snapshot.reelCount - previousReels, dayKey)
        db.enqueueDelta(context, ClientEventSource.TIKTOK, snapshot.tiktokDiagnosticCount - previousTikTok, dayKey)
        db.enqueueDelta(context, ClientEventSource.VK_CLIPS, snapshot.vkClipCount - previousVk, dayKey)

        // Storing the snapshot after enqueuing makes the next call report only growth beyond it;
        // for example, stored 10 and snapshot 14 enqueue 4, and 14 becomes the new base.
        prefs.edit().seed(dayKey, snapshot).apply()
    }

    private fun TmLocalDatabase.enqueueDelta(
        context: Context,
        source: ClientEventSource,
        rawDelta: Int,
        dayKey: String
    ) {
        // A counter that went down yields nothing (stored 12, snapshot 5 gives -7, coerced to 0),
        // and a zero delta enqueues no event.
        val quantity = rawDelta.coerceAtLeast(0)
        if (quantity == 0) return
        val now = System.currentTimeMillis()
        enqueue(
            ClientEvent(
                eventId = UUID.randomUUID().toString(),
                type = ClientEventType.SHORT_VIEW_BATCH,
                source = source,
                quantity = quantity,
                dayKey = dayKey,
                clientCreatedAtMs = now,
                payloadJson = JSONObject()
                    .put("schema", 1)
                    .put("clientFreeLimit", DailyFreeLimit.get(context))
                    .put("detectorContract", "v0.32-frozen")
                    .toString()
            )
        )
    }

    /**
     * Puts the day and the three counts without applying them; callers chain further puts and then
     * apply.
     */
    private fun SharedPreferences.Editor.seed(dayKey: String, snapshot: DetectorSnapshot): SharedPreferences.Editor {
        return putString(KEY_DAY, dayKey)
            .putInt(KEY_REELS, snapshot.reelCount)
            .putInt(KEY_TIKTOK, snapshot.tiktokDiagnosticCount)
            .putInt(KEY_VK, snapshot.vkClipCount)
    }
}
