/*
 * Holds a measured offset that converts local time into server time.
 */
package ru.cyrivo.app.data

data class ServerClockState(
    val offsetMs: Long = 0L,
    val measuredAtMs: Long = 0L
) {
    fun serverNow(localNowMs: Long = System.currentTimeMillis()): Long =
        offsetMs + localNowMs
}
