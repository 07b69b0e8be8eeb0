/*
 * Counts the eye-rest phases down once a second. Each run decrements the shared seconds left and
 * moves to the next phase at zero. It then redraws and reposts itself, and past the last phase it
 * shows the finished state instead.
 */
package ru.cyrivo.app.ui

import android.app.Activity
import android.media.ToneGenerator
import android.os.Handler
import android.widget.TextView
import kotlin.jvm.internal.Ref

class EyeRestTick(
    private val left: Ref.IntRef,
    private val phaseIndex: Ref.IntRef,
    private val phases: List<PauseTools.Phase>,
    private val title: TextView,
    private val body: TextView,
    private val timer: TextView,
    private val visual: PauseTools.EyeGuideView,
    private val activity: Activity,
    private val handler: Handler,
    private val tone: ToneGenerator,
) : Runnable {
    override fun run() {
        left.element -= 1
        // A phase loaded with 0 seconds is still shown for one tick, because its counter only goes
        // below zero on the next run.
        if (left.element <= 0) {
            phaseIndex.element += 1
            if (phaseIndex.element >= phases.size) {
                title.text = "Готово"
                body.text =
                    "Не спеши возвращаться в ленту. Сначала реши, зачем ты берёшь телефон."
                timer.text = "✓"
                visual.mode = 5
                visual.alpha = 1f
                visual.invalidate()
                eyeRestChime(tone, true)
                PauseTools.vibrate(activity)
                // Returning without postDelayed stops the ticking.
                return
            }
            // The new phase's full seconds are drawn now, and the first of them is removed on the
            // next tick.
            left.element = phases[phaseIndex.element].seconds
            eyeRestChime(tone, false)
        }
        renderEyeRest(
            phases,
            phaseIndex,
            title,
            body,
            timer,
            left,
            visual,
        )
        handler.postDelayed(this, 1_000L)
    }
}
