/*
 * Runs the breathing exercise as a Runnable that reposts itself every 40 ms. Each run measures
 * time since startedAt, finds the inhale or exhale part of the repeating cycle, and updates the
 * orb and texts. State is kept in shared Ref holders so the start action can reset it.
 */
package ru.cyrivo.app.ui

import android.app.Activity
import android.media.ToneGenerator
import android.os.Handler
import android.os.SystemClock
import android.widget.TextView
import kotlin.jvm.internal.Ref

class BreathingRunner(
    private val startedAt: Ref.LongRef,
    private val totalMs: Long,
    private val finished: Ref.BooleanRef,
    private val title: TextView,
    private val body: TextView,
    private val timer: TextView,
    private val cycleLabel: TextView,
    private val orb: PauseTools.BreathingOrbView,
    private val activity: Activity,
    private val cycleMs: Long,
    private val inhaleMs: Long,
    private val previousInhale: Ref.ObjectRef<Boolean?>,
    private val handler: Handler,
    private val tone: ToneGenerator,
) : Runnable {
    override fun run() {
        // A zero start means nothing was recorded, so the first run starts the clock now.
        if (startedAt.element == 0L) startedAt.element = SystemClock.elapsedRealtime()
        val elapsed = SystemClock.elapsedRealtime() - startedAt.element
        if (elapsed >= totalMs) {
            // The flag makes the completion texts, tone and vibration happen once; returning
            // without reposting ends the loop.
            if (!finished.element) {
                finished.element = true
                title.text = "Готово"
                body.text = "Ещё одна секунда без свайпа — и дальше решение снова твоё."
                timer.text = "✓"
                cycleLabel.text = "6 циклов завершены"
                orb.completed = true
                orb.invalidate()
                runCatching { tone.startTone(ToneGenerator.TONE_PROP_ACK, 160) }
                PauseTools.vibrate(activity)
            }
            return
        }
        // With cycleMs 10000 and inhaleMs 4000, elapsed 13000 gives inCycle 3000, an inhale at raw
        // 0.75 that eases to 0.84375.
        val inCycle = elapsed % cycleMs
        val inhale = inCycle < inhaleMs
        val phaseElapsed = if (inhale) inCycle else inCycle - inhaleMs
        val phaseDuration = if (inhale) inhaleMs else (cycleMs - inhaleMs)
        val raw = (phaseElapsed.toFloat() / phaseDuration.toFloat()).coerceIn(0f, 1f)
        // Smoothstep easing of the phase progress
        val eased = raw * raw * (3f - 2f * raw)
        // A cue plays only when the phase flips; a null value, as set at start, skips the first
        // run.
        if (previousInhale.element != null && previousInhale.element != inhale) {
            breathingPhaseCue(tone, activity)
        }
        previousInhale.element = inhale
        orb.inhale = inhale
        orb.progress = eased
        orb.invalidate()
        title.text = if (inhale) "Вдох" else "Выдох"
        body.text = if (inhale) {
            "Медленно набирай воздух · 4 секунды"
        } else {
            "Спокойно выпускай воздух · 6 секунд"
        }
        // Rounds up, so 1500 ms left shows 0:02 and zero never shows before finishing.
        val left = ((totalMs - elapsed + 999L) / 1000L).coerceAtLeast(1L)
        timer.text = if (left >= 60) "1:00" else String.format("0:%02d", left)
        handler.postDelayed(this, 40L)
    }
}
