/*
 * Shows a modal dialog that pauses the counter only after the user solves two arithmetic-style
 * challenges from HardModeChallenge in a row. start builds the views, then rebinds the positive
 * button once the dialog is shown so each press checks the typed answer without closing the
 * dialog. The locals solved, wrong and challenge live in start and are mutated by that click
 * listener across presses. renderChallenge refreshes the shared views for each new challenge, and
 * on the final correct answer AppState.pauseFor runs before the dialog closes and onPaused fires.
 */
package ru.cyrivo.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import ru.cyrivo.app.storage.AppState
import ru.cyrivo.app.storage.HardModeChallenge

object PauseStopGate {

    /**
     * Any other value passed to start falls back to 30, so a request for 45 pauses for 30 minutes.
     */
    val supportedMinutes = listOf(15, 30, 60)
    private const val REQUIRED_SOLVED = 2

    fun start(activity: Activity, minutes: Int, onPaused: (() -> Unit)? = null) {
        val selectedMinutes = if (minutes in supportedMinutes) minutes else 30
        // These counters are captured and mutated by the click listener. wrong counts consecutive
        // misses and is reset by every correct answer.
        var solved = 0
        var wrong = 0
        // Reassigned after each correct but non-final answer, and the listener always reads the
        // current value.
        var challenge = HardModeChallenge.next()

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), dp(activity, 2))
        }

        val progressText = label(activity, "Задача 1 из $REQUIRED_SOLVED", 12, false, Color.rgb(155, 171, 193)).apply {
            letterSpacing = 0.08f
        }
        val typeText = label(activity, challenge.type, 12, true, Color.rgb(224, 191, 132)).apply {
            setPadding(0, dp(activity, 12), 0, dp(activity, 6))
        }
        val promptText = label(activity, challenge.prompt, 17, true, Color.rgb(242, 241, 237)).apply {
            setLineSpacing(0f, 1.12f)
        }

        val answerInput = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            setTextColor(Color.rgb(242, 241, 237))
            setHintTextColor(Color.rgb(120, 136, 157))
            hint = "Ответ"
            textSize = 19f
            gravity = Gravity.CENTER
            setPadding(dp(activity, 10), 0, dp(activity, 10), 0)
            background = rounded(activity, Color.rgb(14, 29, 46), Color.rgb(54, 84, 119), 14)
        }

        val feedback = label(
            activity,
            "Нужно решить две задачи подряд не автоматически, а осознанно.",
            11,
            false,
            Color.rgb(155, 171, 193)
        ).apply {
            setPadding(0, dp(activity, 8), 0, 0)
        }

        root.addView(progressText)
        root.addView(typeText)
        root.addView(promptText)
        root.addView(
            answerInput,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(activity, 50)
            ).apply { topMargin = dp(activity, 14) }
        )
        root.addView(feedback)

        // getButton returns the button only after the dialog is shown, which is why the rebinding
        // happens in the show listener.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Остановить счётчик на $selectedMinutes мин")
            .setView(root)
            .setPositiveButton("Проверить", null)
            .setNegativeButton("Отмена", null)
            .create()

        // The positive button is rebound so a wrong answer does not close the dialog.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Spaces are stripped so "1 000" matches "1000". The check is an exact string
                // match, so "05" or "+5" would not match "5".
                val userAnswer = answerInput.text.toString().trim().replace(" ", "")
                if (userAnswer == challenge.answer.trim()) {
                    solved += 1
                    wrong = 0
                    if (solved >= REQUIRED_SOLVED) {
                        // The pause is recorded before dismissing and before onPaused runs, so the
                        // callback already sees the paused state.
                        AppState.pauseFor(activity, selectedMinutes, "Осознанная пауза")
                        dialog.dismiss()
                        Toast.makeText(activity, "Счётчик остановлен на $selectedMinutes мин", Toast.LENGTH_SHORT).show()
                        onPaused?.invoke()
                    } else {
                        challenge = HardModeChallenge.next()
                        renderChallenge(progressText, solved, typeText, challenge, promptText, answerInput, feedback)
                    }
                } else {
                    wrong += 1
                    feedback.setTextColor(Color.rgb(241, 120, 93))
                    // The hint appears from the second consecutive miss onward, until a correct
                    // answer resets wrong.
                    feedback.text = if (wrong >= 2) {
                        "Неверно. Подсказка: ${challenge.hint}"
                    } else {
                        "Неверно. Попробуй ещё раз."
                    }
                    // Selecting the old answer lets the next keystrokes replace it.
                    answerInput.selectAll()
                }
            }

            // The first render runs on show with solved at 0, so the introductory feedback text
            // set above is replaced at once.
            renderChallenge(progressText, solved, typeText, challenge, promptText, answerInput, feedback)
        }

        dialog.show()
    }

    /**
     * Progress shows solved + 1, so after one correct answer it reads task 2 of 2. This also
     * clears the input and restores the neutral feedback colour after a wrong answer.
     */
    private fun renderChallenge(
        progressText: TextView,
        solved: Int,
        typeText: TextView,
        challenge: HardModeChallenge.Challenge,
        promptText: TextView,
        answerInput: EditText,
        feedback: TextView
    ) {
        progressText.text = "Задача ${solved + 1} из $REQUIRED_SOLVED"
        typeText.text = challenge.type
        promptText.text = challenge.prompt
        answerInput.setText("")
        feedback.setTextColor(Color.rgb(155, 171, 193))
        feedback.text = "Две правильные задачи — и счётчик уйдёт на паузу."
        answerInput.requestFocus()
    }

    private fun label(
        activity: Activity,
        value: String,
        sp: Int,
        bold: Boolean,
        color: Int
    ): TextView = TextView(activity).apply {
        text = value
        textSize = sp.toFloat()
        setTextColor(color)
        // Non-bold labels keep the TextView's default typeface.
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * The corner radius and the 1dp stroke are converted to pixels for the current screen density.
     */
    private fun rounded(activity: Activity, fill: Int, stroke: Int, radiusDp: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(fill)
            cornerRadius = dp(activity, radiusDp).toFloat()
            setStroke(dp(activity, 1), stroke)
        }

    /**
     * Truncates toward zero, so at density 1.5 a value of 1 dp becomes 1 px and 15 dp becomes 22
     * px.
     */
    private fun dp(activity: Activity, value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()
}
