/*
 * Queued event record with sync bookkeeping; a new event starts PENDING, with zero attempts and an
 * empty JSON object payload.
 */
package ru.cyrivo.app.data

data class ClientEvent(
    val eventId: String,
    val type: ClientEventType,
    val source: ClientEventSource,
    val quantity: Int,
    val dayKey: String,
    val clientCreatedAtMs: Long,
    val payloadJson: String = "{}",
    val syncState: SyncState = SyncState.PENDING,
    val attempts: Int = 0,
    val nextAttemptAtMs: Long = 0L
)
