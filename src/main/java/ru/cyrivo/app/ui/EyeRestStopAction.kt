/*
 * Clears all pending handler callbacks so no tick reposts, then releases the tone generator.
 */
package ru.cyrivo.app.ui

import android.media.ToneGenerator
import android.os.Handler

internal class EyeRestStopAction(
    private val handler: Handler,
    private val tone: ToneGenerator,
) : () -> Unit {
    override fun invoke() {
        handler.removeCallbacksAndMessages(null)
        tone.release()
    }
}
