/*
 * Kind of a ClientEvent; the detector bridge only emits SHORT_VIEW_BATCH.
 */
package ru.cyrivo.app.data

enum class ClientEventType {
    SHORT_VIEW_BATCH,
    FEED_VIEW_BATCH,
    SESSION_SUMMARY,
    SETTINGS_CHANGED
}
