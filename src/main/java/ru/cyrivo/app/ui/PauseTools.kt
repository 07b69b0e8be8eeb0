/*
 * Builds four timed full-screen pause exercises: paced breathing, eye rest, a quiet minute and
 * palm massage. Each is a vertical LinearLayout of styled TextViews, and three of them add a
 * custom animated View. Every show function creates a main-thread Handler and a ToneGenerator,
 * builds its views, then passes the root to FullScreenHost.show with two lambdas. The first lambda
 * starts a self-rescheduling tick Runnable, and the second removes every pending handler message
 * and releases the tone. Each tick updates labels and view fields and plays cues; when time runs
 * out it posts activity.finishAffinity() after a short delay.
 */
package ru.cyrivo.app.ui

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlin.math.sin

object PauseTools {
    /**
     * Shared palette. BG fills every pause root, SURFACE and STROKE form the rounded card behind
     * each animated view, and BLUE and TEAL colour the markers and accent text.
     */
    private val BG = Color.rgb(11, 15, 20)
    private val SURFACE = Color.rgb(18, 24, 33)
    private val WHITE = Color.rgb(244, 246, 248)
    private val MUTED = Color.rgb(139, 150, 165)
    private val BLUE = Color.rgb(79, 124, 255)
    private val TEAL = Color.rgb(49, 195, 179)
    private val STROKE = Color.rgb(39, 49, 62)

    /**
     * Runs one minute of six 10-second cycles, each a 4 s inhale followed by a 6 s exhale. The
     * phase comes from wall-clock time rather than from a count of ticks, so a late 40 ms tick
     * only skips a frame and never shifts the phase.
     */
    fun showBreathingExercise(activity: Activity) {
        val handler = Handler(Looper.getMainLooper())
        // The second argument is the ToneGenerator volume on its 0–100 scale. The generator is
        // released only in the cleanup lambda passed to FullScreenHost.show.
        val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 26)
        val cycleMs = 10_000L
        val inhaleMs = 4_000L
        val durationMs = 60_000L
        // These locals are captured by both the tick and the start lambda. The tick is posted only
        // from the start lambda, after it stamps startedAt, so elapsed time never counts from zero
        // epoch.
        var startedAt = 0L
        // Null means no phase has been shown yet, so the first tick always takes the phase-change
        // branch and applies labels, orb direction and the cue at once.
        var previousInhale: Boolean? = null
        var finished = false

        val root = pauseRoot(activity).apply { gravity = Gravity.CENTER_HORIZONTAL }
        val eyebrow = text(activity, "ДЫХАНИЕ · 60 СЕК", 11, true, MUTED).apply {
            letterSpacing = 0.17f
            gravity = Gravity.CENTER
        }
        val title = text(activity, "Вдох", 32, true, WHITE).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(activity, 16), 0, dp(activity, 5))
        }
        val subtitle = text(activity, "Медленно набирай воздух · 4 секунды", 14, false, MUTED).apply {
            gravity = Gravity.CENTER
        }
        val orb = BreathingOrbView(activity).apply {
            background = rounded(SURFACE, STROKE, dp(activity, 28))
        }
        val timerText = text(activity, "1:00", 47, true, WHITE).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(activity, 12), 0, dp(activity, 2))
        }
        val cycleText = text(activity, "6 спокойных циклов · без задержки дыхания", 11, false, TEAL).apply {
            gravity = Gravity.CENTER
        }
        val pace = text(activity, "Дыши комфортно. Если становится неприятно или кружится голова — остановись.", 10, false, MUTED).apply {
            gravity = Gravity.CENTER
            setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), 0)
        }
        root.addView(eyebrow); root.addView(title); root.addView(subtitle)
        // A width of -1 is MATCH_PARENT. A zero height with weight 1 gives the orb all the
        // vertical space the text rows leave over.
        root.addView(orb, LinearLayout.LayoutParams(-1, 0, 1f).apply {
            topMargin = dp(activity, 20); bottomMargin = dp(activity, 8)
        })
        root.addView(timerText); root.addView(cycleText); root.addView(pace)

        val tick = object : Runnable {
            override fun run() {
                if (finished) return
                val elapsed = System.currentTimeMillis() - startedAt
                val remaining = (durationMs - elapsed).coerceAtLeast(0L)
                // Example: at elapsed 13,500 ms, phaseElapsed is 3,500, which is below 4,000, so
                // this is the inhale of the second cycle. At 17,000 ms, phaseElapsed is 7,000,
                // which is exhale.
                val phaseElapsed = elapsed % cycleMs
                val inhalePhase = phaseElapsed < inhaleMs
                // Labels and the beep-plus-vibration cue change only on a phase transition, not on
                // every 40 ms tick.
                if (inhalePhase != previousInhale) {
                    previousInhale = inhalePhase
                    orb.inhale = inhalePhase
                    title.text = if (inhalePhase) "Вдох" else "Выдох"
                    subtitle.text = if (inhalePhase) "Медленно набирай воздух · 4 секунды" else "Медленно выдыхай · 6 секунд"
                    breathingPhaseCue(tone, activity)
                }
                // Progress is normalised to 0..1 within the current phase. Example: 3,500 / 4,000
                // gives 0.875 of the inhale, and (7,000 − 4,000) / 6,000 gives 0.5 of the exhale.
                orb.progress = if (inhalePhase) {
                    (phaseElapsed.toFloat() / inhaleMs).coerceIn(0f, 1f)
                } else {
                    ((phaseElapsed - inhaleMs).toFloat() / (cycleMs - inhaleMs)).coerceIn(0f, 1f)
                }
                orb.invalidate()
                // Rounds up to whole seconds, so 59,001 ms shows 1:00 and a final 1 ms still shows
                // 0:01. The display reaches 0:00 only once the time is fully used.
                val seconds = ((remaining + 999) / 1000).toInt()
                timerText.text = "%d:%02d".format(seconds / 60, seconds % 60)
                // At zero the finished flag blocks any later run and the orb switches to its
                // completed drawing. Otherwise the tick reschedules itself every 40 ms.
                if (remaining <= 0L) {
                    finished = true
                    orb.completed = true
                    orb.invalidate()
                    title.text = "Готово"
                    subtitle.text = "Контроль вернулся. Закрой ленту или продолжай пользоваться приложением."
                    timerText.text = "0:00"
                    cycleText.text = "Ты прошёл весь спокойный паттерн."
                    runCatching { tone.startTone(ToneGenerator.TONE_PROP_ACK, 240) }
                    // The 1.4 s delay leaves the completion text visible before the task closes.
                    // The cleanup lambda's removeCallbacksAndMessages(null) also drops this
                    // pending close.
                    handler.postDelayed({ runCatching { activity.finishAffinity() } }, 1400)
                } else handler.postDelayed(this, 40)
            }
        }
        // The start lambda resets startedAt and previousInhale before posting the tick, so each
        // start begins a fresh minute at the inhale.
        FullScreenHost.show(activity, root, "Переключиться · дыхание", { startedAt = System.currentTimeMillis(); previousInhale = null; handler.post(tick) }, { handler.removeCallbacksAndMessages(null); runCatching { tone.release() } })
    }

    /**
     * Runs five eye phases totalling 60 seconds with a whole-second countdown driven by tick. Each
     * tick decrements the shared counter, chimes at 5 seconds left, and at zero either moves to
     * the next phase or ends the exercise.
     */
    fun showEyeRest(activity: Activity) {
        // The mode field selects the EyeGuideView motion: 1 sweeps the dot horizontally, 2 sweeps
        // it vertically, and the other modes hold it at the centre. renderEyeRest dims the guide
        // for modes 0 and 4.
        val phases = listOf(
            Phase(20, "Посмотри вдаль", "Отведи взгляд от экрана примерно на 6 метров или дальше.", 0),
            Phase(10, "Влево · вправо", "Не двигая головой, мягко переводи взгляд по горизонтали.", 1),
            Phase(10, "Вверх · вниз", "Медленно веди взгляд вверх и вниз без напряжения.", 2),
            Phase(10, "Поморгай", "Спокойно поморгай, не зажмуриваясь.", 3),
            Phase(10, "Закрой глаза", "Закрой глаза и просто побудь без экрана.", 4)
        )
        val handler = Handler(Looper.getMainLooper())
        val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 38)
        // IntRef boxes let the local tick and the top-level renderEyeRest read and write the same
        // phase index and countdown.
        val index = Ref.IntRef()
        // Starts at the first phase's 20 seconds. Each later phase reloads its own seconds inside
        // tick before rendering.
        val remaining = Ref.IntRef().apply { element = phases.first().seconds }
        val root = pauseRoot(activity)
        val eyebrow = text(activity, "ОТДЫХ ДЛЯ ГЛАЗ", 11, true, MUTED).apply { letterSpacing = 0.18f; gravity = Gravity.CENTER }
        val title = text(activity, "", 29, true, WHITE).apply { gravity = Gravity.CENTER; setPadding(0, dp(activity, 24), 0, dp(activity, 8)) }
        val body = text(activity, "", 15, false, MUTED).apply { gravity = Gravity.CENTER; setLineSpacing(0f, 1.15f) }
        val guide = EyeGuideView(activity).apply { background = rounded(SURFACE, STROKE, dp(activity, 24)) }
        val timer = text(activity, "", 46, true, WHITE).apply { gravity = Gravity.CENTER; setPadding(0, dp(activity, 14), 0, dp(activity, 8)) }
        val pace = text(activity, "Короткая пауза для глаз, без медицинских обещаний.", 11, false, MUTED).apply { gravity = Gravity.CENTER }
        root.addView(eyebrow); root.addView(title); root.addView(body)
        root.addView(guide, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(activity, 22); bottomMargin = dp(activity, 8) })
        root.addView(timer); root.addView(pace)
        fun render() = renderEyeRest(phases, index, title, body, timer, remaining, guide)
        // Trace of the first phase: start shows 0:20, then ticks show 0:19 down to 0:05 with a
        // short chime. At 0 the index becomes 1, the counter reloads to 10, and the chime and
        // render show 0:10. When the phase at index 4 reaches zero, the index equals phases.size,
        // so the completion chime plays, the close is posted 1.1 s later, and tick returns without
        // rescheduling. The "0:%02d" format only fits phases under 60 seconds.
        val tick = object : Runnable { override fun run() { remaining.element--; timer.text = "0:%02d".format(remaining.element); if (remaining.element == 5) eyeRestChime(tone); if (remaining.element <= 0) { index.element++; if (index.element >= phases.size) { timer.text = "0:00"; eyeRestChime(tone, true); handler.postDelayed({ runCatching { activity.finishAffinity() } }, 1100); return }; remaining.element = phases[index.element].seconds; eyeRestChime(tone); render() }; handler.postDelayed(this, 1000) } }
        // The start lambda renders phase 0 and chimes immediately, then delays the first tick by a
        // full second so the first decrement lands after one real second.
        FullScreenHost.show(activity, root, "Пауза · глаза", { render(); eyeRestChime(tone); handler.postDelayed(tick, 1000) }, { handler.removeCallbacksAndMessages(null); runCatching { tone.release() } })
    }

    /**
     * Runs a 60-second countdown with no animated view. A mantra line changes once midway, and a
     * completion message appears 1.3 s before the task closes.
     */
    fun showQuietMinute(activity: Activity) {
        val handler = Handler(Looper.getMainLooper())
        val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 36)
        // Plain captured vars are enough here because only tick reads and writes them.
        var remaining = 60
        val mantras = listOf(
            "Сейчас ничего не нужно догонять.",
            "Дыши спокойно. Следующая секунда не требует свайпа.",
            "Пусть внимание просто останется здесь.",
            "Лента может подождать. Ты никуда не опаздываешь.",
            "Не нужно заполнять каждую паузу контентом.",
            "Замети тишину до того, как снова выберешь экран."
        )
        var mantraIndex = 0
        val root = pauseRoot(activity).apply { gravity = Gravity.CENTER }
        val dot = text(activity, "●", 30, true, TEAL).apply { gravity = Gravity.CENTER }
        val title = text(activity, "60 секунд тишины", 27, true, WHITE).apply { gravity = Gravity.CENTER; setPadding(0, dp(activity, 20), 0, dp(activity, 10)) }
        val mantra = text(activity, mantras.first(), 17, false, WHITE).apply { gravity = Gravity.CENTER; setLineSpacing(0f, 1.18f); setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), 0) }
        val copy = text(activity, "Можно закрыть глаза или положить телефон экраном вниз. Просто побудь минуту без новой информации.", 13, false, MUTED).apply { gravity = Gravity.CENTER; setPadding(dp(activity, 10), dp(activity, 14), dp(activity, 10), 0) }
        val timer = text(activity, "1:00", 50, true, WHITE).apply { gravity = Gravity.CENTER; setPadding(0, dp(activity, 32), 0, 0) }
        root.addView(dot); root.addView(title); root.addView(mantra); root.addView(copy); root.addView(timer)
        // The first tick shows 0:59, after 1:00 was set at construction. At 30 the index advances
        // by one, modulo the list size, so starting from 0 it shows the second mantra. At 0 it
        // plays the completion chime, posts the close and stops rescheduling.
        val tick = object : Runnable { override fun run() { remaining--; timer.text = "0:%02d".format(remaining); if (remaining == 30) { mantraIndex = (mantraIndex + 1) % mantras.size; mantra.text = mantras[mantraIndex] }; if (remaining <= 0) { timer.text = "0:00"; mantra.text = "Ты создал паузу. Решение ниже осталось в твоих руках."; quietMinuteChime(tone, true); handler.postDelayed({ runCatching { activity.finishAffinity() } }, 1300); return }; handler.postDelayed(this, 1000) } }
        FullScreenHost.show(activity, root, "Пауза · тишина", { quietMinuteChime(tone); handler.postDelayed(tick, 1000) }, { handler.removeCallbacksAndMessages(null); runCatching { tone.release() } })
    }

    /**
     * Completion plays the ACK tone for 180 ms; otherwise it plays a 70 ms beep. runCatching
     * swallows any exception thrown by startTone.
     */
    fun quietMinuteChime(tone: ToneGenerator, completion: Boolean = false) {
        runCatching { tone.startTone(if (completion) ToneGenerator.TONE_PROP_ACK else ToneGenerator.TONE_PROP_BEEP, if (completion) 180 else 70) }
    }

    /**
     * Four 20-second massage phases follow the same tick pattern as the eye rest: a countdown, a
     * warning chime at 5 seconds, a phase advance and a delayed finishAffinity. The phase mode
     * sets where PalmMassageView draws its pulsing marker.
     */
    fun showPalmMassage(activity: Activity) {
        val handler = Handler(Looper.getMainLooper())
        val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 34)
        // Modes 0–3 map to the marker positions in PalmMassageView.onDraw: palm centre, thumb
        // base, a sweep across the finger bases, and an upward stroke.
        val phases = listOf(
            Phase(20, "Центр ладони", "Большим пальцем второй руки делай мягкие круговые движения по центру ладони.", 0),
            Phase(20, "Основание большого пальца", "Медленно разомни мягкую часть ладони без боли и сильного давления.", 1),
            Phase(20, "Подушечки пальцев", "По очереди мягко разотри основание каждого пальца.", 2),
            Phase(20, "Вся ладонь", "Проведи большим пальцем от запястья к пальцам несколько раз.", 3)
        )
        val index = Ref.IntRef()
        val remaining = Ref.IntRef().apply { element = phases.first().seconds }
        val root = pauseRoot(activity)
        val title = text(activity, "Массаж ладони", 28, true, WHITE).apply { gravity = Gravity.CENTER; setPadding(0, dp(activity, 16), 0, dp(activity, 8)) }
        val step = text(activity, "", 18, true, WHITE).apply { gravity = Gravity.CENTER }
        val body = text(activity, "", 14, false, MUTED).apply { gravity = Gravity.CENTER; setPadding(dp(activity, 12), dp(activity, 7), dp(activity, 12), 0) }
        val palm = PalmMassageView(activity).apply { background = rounded(SURFACE, STROKE, dp(activity, 24)) }
        val timer = text(activity, "", 44, true, WHITE).apply { gravity = Gravity.CENTER; setPadding(0, dp(activity, 12), 0, 0) }
        val pace = text(activity, "Это обычный самомассаж для короткой паузы. Не дави через боль.", 11, false, MUTED).apply { gravity = Gravity.CENTER; setPadding(0, dp(activity, 6), 0, 0) }
        root.addView(title); root.addView(step); root.addView(body)
        root.addView(palm, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(activity, 18) })
        root.addView(timer); root.addView(pace)
        fun render() = renderPalmMassage(phases, index, step, body, timer, remaining, palm)
        // Same control flow as the eye-rest tick. Index 4 equals phases.size and ends the exercise
        // after 80 seconds in total.
        val tick = object : Runnable { override fun run() { remaining.element--; timer.text = "0:%02d".format(remaining.element); if (remaining.element == 5) palmMassageChime(tone); if (remaining.element <= 0) { index.element++; if (index.element >= phases.size) { timer.text = "0:00"; palmMassageChime(tone, true); handler.postDelayed({ runCatching { activity.finishAffinity() } }, 1100); return }; remaining.element = phases[index.element].seconds; palmMassageChime(tone); render() }; handler.postDelayed(this, 1000) } }
        FullScreenHost.show(activity, root, "Пауза · ладонь", { render(); palmMassageChime(tone); handler.postDelayed(tick, 1000) }, { handler.removeCallbacksAndMessages(null); runCatching { tone.release() } })
    }

    /**
     * Plays a one-shot 70 ms buzz at amplitude 90 of 255. The ?. skips a missing Vibrator service,
     * and runCatching absorbs any exception from the call.
     */
    fun vibrate(activity: Activity) { runCatching { activity.getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createOneShot(70, 90)) } }
    /**
     * The padding is given in dp and converted to pixels with the current density.
     */
    private fun pauseRoot(activity: Activity) = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(dp(activity, 20), dp(activity, 14), dp(activity, 20), dp(activity, 18)); setBackgroundColor(BG) }
    /**
     * TextView.textSize is in scaled pixels, so sp follows the user's font-size setting.
     */
    private fun text(a: Activity, value: String, sp: Int, bold: Boolean, color: Int) = TextView(a).apply { text = value; textSize = sp.toFloat(); setTextColor(color); if (bold) setTypeface(Typeface.DEFAULT_BOLD) }
    /**
     * When stroke is non-null it adds a 1-pixel border, since setStroke takes its width in raw
     * pixels.
     */
    private fun rounded(fill: Int, stroke: Int?, radius: Int) = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; setColor(fill); cornerRadius = radius.toFloat(); stroke?.let { setStroke(1, it) } }
    /**
     * Truncates toward zero. At density 2.75, 16 dp becomes 44 px and 5 dp becomes 13 px, not
     * 13.75.
     */
    private fun dp(a: Activity, v: Int) = (v * a.resources.displayMetrics.density).toInt()
    /**
     * The seconds field is the phase length and is reloaded into the countdown when the phase
     * starts; mode is copied onto the matching view by the render helpers.
     */
    data class Phase(val seconds: Int, val title: String, val body: String, val mode: Int)

    /**
     * Draws the breathing orb from three fields that the breathing tick sets before calling
     * invalidate(). The view itself runs no timer.
     */
    class BreathingOrbView(activity: Activity) : View(activity) {
        var inhale = true
        var progress = 0f
        var completed = false
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val d = resources.displayMetrics.density
            val cx = width * 0.5f; val cy = height * 0.5f
            // The radius interpolates between 18% and 38% of the shorter side. On a 500 px side
            // that range is 90..190 px, so p = 0.5 gives 140 px.
            val min = 0.18f * Math.min(width, height); val max = 0.38f * Math.min(width, height)
            // Inverting progress during exhale makes the orb grow while inhaling and shrink back
            // while exhaling.
            val p = if (inhale) progress else 1f - progress
            val radius = min + (max - min) * p
            // The completed state draws a static halo, ring and dot, then returns before any
            // progress-based drawing.
            if (completed) {
                paint.color = Color.argb(42, 52, 211, 153); canvas.drawCircle(cx, cy, max * 0.92f, paint)
                ring.color = TEAL; ring.strokeWidth = 2f * d; canvas.drawCircle(cx, cy, max * 0.72f, ring)
                paint.color = TEAL; canvas.drawCircle(cx, cy, 6f * d, paint); return
            }
            paint.style = Paint.Style.FILL
            // The gradient's alpha scales with p, so the glow brightens as the orb expands. The
            // shader is cleared right after drawing so later fills on the same paint stay solid.
            paint.shader = RadialGradient(cx, cy, radius * 1.55f, intArrayOf(Color.argb((28 + 36 * p).toInt(), 56, 189, 248), Color.argb((12 + 18 * p).toInt(), 59, 130, 246), Color.TRANSPARENT), floatArrayOf(0f, .58f, 1f), Shader.TileMode.CLAMP)
            canvas.drawCircle(cx, cy, radius * 1.55f, paint); paint.shader = null
            ring.style = Paint.Style.STROKE; ring.color = Color.argb((45 + 55 * p).toInt(), 56, 189, 248); ring.strokeWidth = 1.2f * d; canvas.drawCircle(cx, cy, radius * 1.28f, ring)
            ring.color = Color.argb((140 + 90 * p).toInt(), 226, 232, 240); ring.strokeWidth = 2.2f * d; canvas.drawCircle(cx, cy, radius, ring)
            ring.color = Color.argb((80 + 70 * p).toInt(), 52, 211, 153); ring.strokeWidth = 1.4f * d; canvas.drawCircle(cx, cy, radius * .72f, ring)
            paint.color = Color.argb(60, 255, 255, 255); canvas.drawCircle(cx, cy, (8f + 4f * p) * d, paint)
            paint.color = Color.WHITE; canvas.drawCircle(cx, cy, (4.5f + 2.5f * p) * d, paint)
        }
    }

    /**
     * Draws a hand outline and a pulsing marker whose position depends on mode, redrawn about
     * every 16 ms by its own runner.
     */
    class PalmMassageView(activity: Activity) : View(activity) {
        var mode = 0
        private var t = 0f
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f * resources.displayMetrics.density
            color = Color.rgb(77, 89, 105)
        }
        /**
         * Advances the animation clock t by 0.045 per frame and reposts itself. At roughly 60
         * frames per second, t grows by about 2.8 per second.
         */
        private val runner = object : Runnable {
            override fun run() { t += .045f; invalidate(); postDelayed(this, 16) }
        }

        /**
         * A View.post made before the view is attached is queued and runs once the view is
         * attached, so the animation starts when the view is shown.
         */
        init { post(runner) }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val d = resources.displayMetrics.density
            val cx = width * .50f
            val top = height * .13f
            val bottom = height * .88f
            // All path points are fractions of the view size, so the outline scales with whatever
            // height the weighted layout gives it.
            val w = width * .42f

            // The path runs clockwise from the left wrist. Each finger is a line up, a cubic over
            // the tip and a line back down, and the last lobe on the right forms the thumb.
            val palm = Path().apply {
                moveTo(cx - w * .42f, bottom)
                cubicTo(cx - w * .62f, height * .70f, cx - w * .62f, height * .48f, cx - w * .46f, height * .38f)
                // Четыре пальца.
                lineTo(cx - w * .42f, top + height * .12f)
                cubicTo(cx - w * .40f, top, cx - w * .23f, top, cx - w * .22f, top + height * .12f)
                lineTo(cx - w * .18f, height * .34f)
                lineTo(cx - w * .14f, top + height * .05f)
                cubicTo(cx - w * .12f, top - height * .03f, cx + w * .02f, top - height * .03f, cx + w * .03f, top + height * .05f)
                lineTo(cx + w * .05f, height * .33f)
                lineTo(cx + w * .09f, top + height * .08f)
                cubicTo(cx + w * .10f, top, cx + w * .24f, top, cx + w * .25f, top + height * .08f)
                lineTo(cx + w * .24f, height * .36f)
                lineTo(cx + w * .31f, top + height * .15f)
                cubicTo(cx + w * .34f, top + height * .08f, cx + w * .48f, top + height * .11f, cx + w * .46f, top + height * .20f)
                lineTo(cx + w * .40f, height * .43f)
                cubicTo(cx + w * .70f, height * .42f, cx + w * .72f, height * .60f, cx + w * .53f, height * .67f)
                cubicTo(cx + w * .42f, height * .78f, cx + w * .34f, height * .84f, cx + w * .32f, bottom)
                close()
            }
            canvas.drawPath(palm, outline)

            // The pulse stays within 0.5..1.0 because sin(t) ranges from −1 to 1.
            val pulse = 0.75f + 0.25f * sin(t)
            val point = when (mode) {
                0 -> cx to height * .57f
                1 -> (cx - w * .30f) to height * .61f
                2 -> {
                    // The fractional part of t/3 sweeps the marker from 30% of w left of centre to
                    // 30% right, then jumps back. One sweep takes about 1.1 s.
                    val finger = ((t / 3f) % 1f)
                    (cx + (-.30f + finger * .60f) * w) to height * .38f
                }
                // Mode 3 moves the marker from 72% of the height up to 38%, then wraps, with a
                // period of 4 units of t.
                3 -> cx to (height * (.72f - (t / 4f % 1f) * .34f))
                else -> cx to height * .55f
            }
            paint.color = if (mode == 4) TEAL else BLUE
            // The solid marker radius pulses between 14 and 18 dp, and the translucent halo drawn
            // over it pulses between 28 and 34 dp.
            canvas.drawCircle(point.first, point.second, (10f + 8f * pulse) * d, paint)
            paint.color = Color.argb(70, Color.red(BLUE), Color.green(BLUE), Color.blue(BLUE))
            canvas.drawCircle(point.first, point.second, (22f + 12f * pulse) * d, paint)
        }

        /**
         * Stops the self-reposting runner so it does not keep invalidating after the view leaves
         * the window.
         */
        override fun onDetachedFromWindow() { removeCallbacks(runner); super.onDetachedFromWindow() }
    }

    /**
     * Draws a fixed crosshair and a dot that oscillates along one axis by mode, animated by its
     * own 16 ms runner.
     */
    class EyeGuideView(activity: Activity) : View(activity) {
        var mode = 0
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private var t = 0f
        private val r = object : Runnable { override fun run() { t += .035f; invalidate(); postDelayed(this, 16) } }
        init { post(r) }
        override fun onDraw(c: Canvas) {
            super.onDraw(c)
            // The crosshair uses a stroke one dp wide in pixels and spans 70% of the width and 56%
            // of the height.
            p.color = STROKE; p.strokeWidth = resources.displayMetrics.density
            c.drawLine(width * .15f, height / 2f, width * .85f, height / 2f, p)
            c.drawLine(width / 2f, height * .22f, width / 2f, height * .78f, p)
            p.color = if (mode == 5) TEAL else BLUE
            // In mode 1 the dot swings ±32% of the width around the centre, and in mode 2 it
            // swings ±26% of the height. The other modes leave it centred.
            val x = when (mode) { 1 -> width * (.5f + .32f * sin(t)); else -> width * .5f }
            val y = when (mode) { 2 -> height * (.5f + .26f * sin(t)); else -> height * .5f }
            c.drawCircle(x, y, 8f * resources.displayMetrics.density, p)
        }
        override fun onDetachedFromWindow() { removeCallbacks(r); super.onDetachedFromWindow() }
    }
}

/**
 * Pairs a 45 ms beep with a 28 ms vibration at amplitude 48. Each call is wrapped separately, so a
 * failing vibration still lets the tone play.
 */
fun breathingPhaseCue(tone: ToneGenerator, activity: Activity) {
    runCatching { tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 45) }
    runCatching { activity.getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createOneShot(28, 48)) }
}

/**
 * Completion plays the ACK tone for 180 ms; otherwise it plays a 90 ms BEEP2.
 */
fun eyeRestChime(tone: ToneGenerator, completion: Boolean = false) {
    runCatching { tone.startTone(if (completion) ToneGenerator.TONE_PROP_ACK else ToneGenerator.TONE_PROP_BEEP2, if (completion) 180 else 90) }
}

/**
 * Copies the current phase's texts and mode into the views and shows the remaining seconds. It
 * dims the guide to 25% alpha for the still-dot modes 0 and 4, where no motion is being asked for.
 * The index must be inside phases.
 */
fun renderEyeRest(phases: List<PauseTools.Phase>, index: Ref.IntRef, title: TextView, body: TextView, timer: TextView, remaining: Ref.IntRef, guide: PauseTools.EyeGuideView) { val phase = phases[index.element]; title.text = phase.title; body.text = phase.body; timer.text = "0:%02d".format(remaining.element); guide.mode = phase.mode; guide.alpha = if (phase.mode == 0 || phase.mode == 4) 0.25f else 1f; guide.invalidate() }

/**
 * Forwards to the member in PauseTools. Calls inside PauseTools resolve to the member, and this
 * top-level form serves callers outside it.
 */
fun quietMinuteChime(tone: ToneGenerator, completion: Boolean = false) = PauseTools.quietMinuteChime(tone, completion)

/**
 * The end flag plays the ACK tone for 180 ms; otherwise it plays an 80 ms BEEP2.
 */
fun palmMassageChime(tone: ToneGenerator, end: Boolean = false) {
    runCatching { tone.startTone(if (end) ToneGenerator.TONE_PROP_ACK else ToneGenerator.TONE_PROP_BEEP2, if (end) 180 else 80) }
}

/**
 * Updates the step title, body, timer and palm mode for the current index, then invalidates the
 * palm view so the marker moves on its next draw.
 */
fun renderPalmMassage(phases: List<PauseTools.Phase>, index: Ref.IntRef, step: TextView, body: TextView, timer: TextView, remaining: Ref.IntRef, palm: PauseTools.PalmMassageView) { val phase = phases[index.element]; step.text = phase.title; body.text = phase.body; timer.text = "0:%02d".format(remaining.element); palm.mode = phase.mode; palm.invalidate() }
