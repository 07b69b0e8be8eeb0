/*
 * An armed flag, starting true, that allows a probe only when there is no reels cooldown and no
 * pending dwell. reset and arm have the same effect.
 */
package ru.cyrivo.app.core

class InstagramFeedSeedGate {
    private var armed = true

    fun reset() {
        armed = true
    }

    fun arm() {
        armed = true
    }

    fun disarm() {
        armed = false
    }

    fun shouldProbe(
        reelsCooldownActive: Boolean,
        hasPendingDwell: Boolean,
    ): Boolean = armed && !reelsCooldownActive && !hasPendingDwell

    fun isArmed(): Boolean = armed
}
