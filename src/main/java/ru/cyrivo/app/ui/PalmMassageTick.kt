/*
 * Steps through the palm-massage phases once a second using the shared counter and index. When the
 * counter reaches zero it loads the next phase's seconds and chimes. After the last phase it shows
 * the finished step, sets the view mode and stops without reposting.
 */
package ru.cyrivo.app.ui

import android.app.Activity
import android.media.ToneGenerator
import android.os.Handler
import android.widget.TextView
import kotlin.jvm.internal.Ref

class PalmMassageTick(
    private val left: Ref.IntRef,
    private val index: Ref.IntRef,
    private val phases: List<PauseTools.Phase>,
    private val step: TextView,
    private val body: TextView,
    private val timer: TextView,
    private val palm: PauseTools.PalmMassageView,
    private val activity: Activity,
    private val handler: Handler,
    private val tone: ToneGenerator,
) : Runnable {
    override fun run() {
        left.element -= 1
        // A phase with 0 seconds stays on screen for one tick before the counter drops below zero.
        if (left.element <= 0) {
            index.element += 1
            if (index.element >= phases.size) {
                step.text = "Готово"
                body.text =
                    "Руки заняты чем-то реальным. Можно оставить телефон в покое ещё на минуту."
                timer.text = "✓"
                palm.mode = 4
                palm.invalidate()
                palmMassageChime(tone, true)
                PauseTools.vibrate(activity)
                return
            }
            // The phase index has already been checked against phases.size, so this lookup stays
            // in range.
            left.element = phases[index.element].seconds
            palmMassageChime(tone, false)
        }
        renderPalmMassage(phases, index, step, body, timer, left, palm)
        handler.postDelayed(this, 1_000L)
    }
}
