/*
 * Cancels all callbacks and messages still queued on the pairs game's handler.
 */
package ru.cyrivo.app.ui

import android.os.Handler

internal class PairsStopAction(
    private val handler: Handler
) : () -> Unit {
    override fun invoke() {
        handler.removeCallbacksAndMessages(null)
    }
}
