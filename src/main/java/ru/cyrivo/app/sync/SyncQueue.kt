/*
 * Builds upload batches from pending events in TmLocalDatabase and moves their event ids through
 * the in-flight, acked and retry marks. The caller calls prepareBatch, then markSending, then
 * either acknowledge or retry on the same batch.
 */
package ru.cyrivo.app.sync

import android.content.Context

import java.util.UUID

import ru.cyrivo.app.data.SyncBatch
import ru.cyrivo.app.data.TmLocalDatabase

class SyncQueue(context: Context) {
    private val db = TmLocalDatabase.get(context)

    /**
     * Returns null when nothing is pending. Each batch gets a new random id and send time, so
     * retried events go out under a new batchId.
     */
    fun prepareBatch(maxEvents: Int = DEFAULT_BATCH_SIZE): SyncBatch? {
        val events = db.pendingBatch(maxEvents)
        if (events.isEmpty()) return null
        val identity = db.ensureIdentity()
        return SyncBatch(
            batchId = UUID.randomUUID().toString(),
            installId = identity.installId,
            accountId = identity.accountId,
            events = events,
            clientSentAtMs = System.currentTimeMillis()
        )
    }

    fun markSending(batch: SyncBatch) {
        db.markInFlight(batch.events.map { it.eventId })
    }

    fun acknowledge(batch: SyncBatch, serverAckId: String) {
        db.markAcked(batch.events.map { it.eventId }, serverAckId)
    }

    fun retry(batch: SyncBatch, error: String) {
        db.markRetry(batch.events.map { it.eventId }, error)
    }

    companion object {
        const val DEFAULT_BATCH_SIZE = 50
        const val MAX_BATCH_SIZE = 200
    }
}
