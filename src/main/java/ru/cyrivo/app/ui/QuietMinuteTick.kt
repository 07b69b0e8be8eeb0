/*
 * Runs as a one-second countdown step that the caller must post to the handler first. Each run
 * decrements the shared counter, shows the seconds left and blinks the dot. Every 15 seconds it
 * fades in the next mantra and plays a soft chime. At zero it shows closing text, plays the final
 * chime, vibrates and stops posting itself. The IntRef fields let the caller share the counter and
 * mantra index.
 */
package ru.cyrivo.app.ui

import android.app.Activity
import android.media.ToneGenerator
import android.os.Handler
import android.widget.TextView
import kotlin.jvm.internal.Ref

class QuietMinuteTick(
    private val left: Ref.IntRef,
    private val timer: TextView,
    private val dot: TextView,
    private val mantraIndex: Ref.IntRef,
    private val mantras: List<String>,
    private val mantra: TextView,
    private val handler: Handler,
    private val activity: Activity,
    private val tone: ToneGenerator
) : Runnable {
    override fun run() {
        // Decrement comes before the check, so a counter starting at 1 finishes on the first run.
        left.element -= 1
        if (left.element > 0) {
            timer.text = String.format("0:%02d", left.element)
            // Flips between 1 and 0.34 each second; the 0.7 threshold tells the two states apart.
            dot.alpha = if (dot.alpha > 0.7f) 0.34f else 1f
            if (left.element % 15 == 0) {
                // Wraps around; with 4 mantras, index 3 becomes 0.
                mantraIndex.element = (mantraIndex.element + 1) % mantras.size
                // The text is swapped in the end action, after the 120 ms fade-out, so the change
                // is hidden before the 220 ms fade-in.
                mantra.animate().alpha(0f).setDuration(120).withEndAction {
                    mantra.text = mantras[mantraIndex.element]
                    mantra.animate().alpha(1f).setDuration(220).start()
                }.start()
                PauseTools.quietMinuteChime(tone, false)
            }
            // Only this branch reposts, so the else branch ends the chain.
            handler.postDelayed(this, 1000)
        } else {
            timer.text = "Готово"
            mantra.text = "Теперь реши сам: тебе правда нужно обратно в ленту?"
            dot.alpha = 1f
            PauseTools.quietMinuteChime(tone, true)
            PauseTools.vibrate(activity)
        }
    }
}
