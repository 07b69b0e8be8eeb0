package ru.cyrivo.app.core

/**
 * Гейт первого probe для VK-ленты.
 *
 * - reset()  → гейт снова взведён
 * - disarm() → после первого рабочего probe-цикла
 * - arm()    → принудительная повторная инициализация
 */
class VkFeedSeedGate {
    /**
     * Starts armed, so the first feed visit probes. It stays armed until disarm() is called.
     */
    private var armed = true

    fun reset() { armed = true }
    fun arm() { armed = true }

    /** Помечает первый probe как выполненный. */
    fun disarm() { armed = false }

    /**
     * Возвращает true, пока гейт взведён, открыта лента и нет pending dwell.
     */
    fun shouldProbe(isNews: Boolean, hasPendingDwell: Boolean): Boolean {
        return armed && isNews && !hasPendingDwell
    }

    val isArmed: Boolean get() = armed
}
