/*
 * Starts the breathing exercise by resetting the start time and clearing the last phase, so the
 * runner's first run adds no cue. It then plays the opening cue itself and posts the runner.
 */
package ru.cyrivo.app.ui

import android.app.Activity
import android.media.ToneGenerator
import android.os.Handler
import android.os.SystemClock
import kotlin.jvm.internal.Ref

internal class BreathingStartAction(
    private val startedAt: Ref.LongRef,
    private val previousInhale: Ref.ObjectRef<Boolean?>,
    private val handler: Handler,
    private val runner: Runnable,
    private val tone: ToneGenerator,
    private val activity: Activity,
) : () -> Unit {
    override fun invoke() {
        startedAt.element = SystemClock.elapsedRealtime()
        previousInhale.element = null
        breathingPhaseCue(tone, activity)
        handler.post(runner)
    }
}
