/*
 * Drops every pending handler callback so the runner stops reposting, then releases the tone
 * generator.
 */
package ru.cyrivo.app.ui

import android.media.ToneGenerator
import android.os.Handler

internal class BreathingStopAction(
    private val handler: Handler,
    private val tone: ToneGenerator,
) : () -> Unit {
    override fun invoke() {
        handler.removeCallbacksAndMessages(null)
        tone.release()
    }
}
