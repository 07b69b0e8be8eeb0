/*
 * Turns a kopeck balance, limit and per-view price into a coarse state, a fill ratio and the views
 * the balance still pays for.
 */
package ru.cyrivo.app.product

/**
 * Вычисляет состояние баланса и оценку остатка просмотров.
 */
object BalanceMonitor {

    enum class State { NORMAL, LOW, CRITICAL, EMPTY }

    data class Status(
        val state: State,
        val remainingRatio: Float,    // 0.0..1.0
        val estimatedViewsLeft: Long, // оценка
    )

    fun evaluate(
        availableKopecks: Long,
        limitKopecks: Long,
        priceKopecksPerView: Int,
    ): Status {
        val safeAvailable = availableKopecks.coerceAtLeast(0L)
        val safeLimit = limitKopecks.coerceAtLeast(0L)
        /**
         * A non-positive limit yields ratio 0, so any positive balance then reads CRITICAL.
         */
        val ratio = if (safeLimit <= 0L) 0f
        else (safeAvailable.toFloat() / safeLimit.toFloat()).coerceIn(0f, 1f)
        /**
         * Integer division floors: 250 kopecks at 100 per view gives 2.
         */
        val estimated = if (priceKopecksPerView <= 0) 0L
        else safeAvailable / priceKopecksPerView
        /**
         * Checked top-down: 150 of 1000 gives 0.15, hence LOW; a zero balance is EMPTY whatever
         * the ratio.
         */
        val state = when {
            safeAvailable <= 0L -> State.EMPTY
            ratio <= 0.10f        -> State.CRITICAL
            ratio <= 0.20f        -> State.LOW
            else                  -> State.NORMAL
        }
        return Status(state, ratio, estimated)
    }
}
