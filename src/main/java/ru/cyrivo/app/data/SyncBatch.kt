/*
 * Groups client events into one send, tagged with batch and install ids.
 */
package ru.cyrivo.app.data

data class SyncBatch(
    val batchId: String,
    val installId: String,
    val accountId: String?,
    val events: List<ClientEvent>,
    val clientSentAtMs: Long
)
