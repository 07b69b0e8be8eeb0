/*
 * Starts the quiet minute with the non-final chime, draws nothing, and schedules the tick one
 * second later.
 */
package ru.cyrivo.app.ui

import android.media.ToneGenerator
import android.os.Handler

internal class QuietMinuteStartAction(
    private val handler: Handler,
    private val tick: Runnable,
    private val tone: ToneGenerator,
) : () -> Unit {
    override fun invoke() {
        quietMinuteChime(tone, false)
        handler.postDelayed(tick, 1_000L)
    }
}
