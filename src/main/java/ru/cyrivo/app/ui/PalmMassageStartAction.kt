/*
 * Starts the palm massage by drawing the current step through renderPalmMassage and playing the
 * non-final chime. It then schedules the first tick one second later, and that tick keeps
 * reposting itself.
 */
package ru.cyrivo.app.ui

import android.media.ToneGenerator
import android.os.Handler
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class PalmMassageStartAction(
    private val handler: Handler,
    private val tick: Runnable,
    private val phases: List<PauseTools.Phase>,
    private val index: Ref.IntRef,
    private val step: TextView,
    private val body: TextView,
    private val timer: TextView,
    private val left: Ref.IntRef,
    private val palm: PauseTools.PalmMassageView,
    private val tone: ToneGenerator,
) : () -> Unit {
    override fun invoke() {
        renderPalmMassage(phases, index, step, body, timer, left, palm)
        palmMassageChime(tone, false)
        handler.postDelayed(tick, 1_000L)
    }
}
