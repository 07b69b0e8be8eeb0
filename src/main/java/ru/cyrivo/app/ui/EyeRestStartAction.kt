/*
 * Begins eye rest by drawing the current phase through renderEyeRest and playing the non-final
 * chime. It then schedules the first tick a second later, and after that the tick reposts itself.
 */
package ru.cyrivo.app.ui

import android.media.ToneGenerator
import android.os.Handler
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class EyeRestStartAction(
    private val handler: Handler,
    private val tick: Runnable,
    private val phases: List<PauseTools.Phase>,
    private val phaseIndex: Ref.IntRef,
    private val title: TextView,
    private val body: TextView,
    private val timer: TextView,
    private val left: Ref.IntRef,
    private val visual: PauseTools.EyeGuideView,
    private val tone: ToneGenerator,
) : () -> Unit {
    override fun invoke() {
        renderEyeRest(
            phases,
            phaseIndex,
            title,
            body,
            timer,
            left,
            visual,
        )
        eyeRestChime(tone, false)
        // The render above covers the first second, so the tick's first decrement comes a full
        // second later.
        handler.postDelayed(tick, 1_000L)
    }
}
