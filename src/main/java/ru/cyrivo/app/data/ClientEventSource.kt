/*
 * Origin of a ClientEvent; the detector bridge only emits the first three.
 */
package ru.cyrivo.app.data

enum class ClientEventSource {
    INSTAGRAM_REELS,
    TIKTOK,
    VK_CLIPS,
    INSTAGRAM_FEED,
    VK_FEED,
    APP
}
