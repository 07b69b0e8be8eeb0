/*
 * A snapshot of event counts per sync state, plus the last error and acknowledgement id.
 */
package ru.cyrivo.app.data

data class SyncDiagnostics(
    val installId: String,
    val accountId: String?,
    val totalEvents: Int,
    val pending: Int,
    val inFlight: Int,
    val acked: Int,
    val retry: Int,
    val lastError: String?,
    val lastAckId: String?
)
