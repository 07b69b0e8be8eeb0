/*
 * The states a synced event moves through, each with an integer stored value.
 */
package ru.cyrivo.app.data

enum class SyncState(val dbValue: Int) {
    PENDING(0),
    IN_FLIGHT(1),
    ACKED(2),
    RETRY(3)
}
