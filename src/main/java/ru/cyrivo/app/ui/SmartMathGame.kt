/*
 * A full-screen mental-arithmetic trainer: `show` builds the whole screen in code, shows one
 * generated problem at a time and checks the typed integer against its precomputed answer. The
 * chosen difficulty, the current `Challenge` and the solved and streak counters are local
 * variables of `show`, shared by the nested `render`/`bindDifficulty` functions and the click
 * listeners. `next` sends each request to one of three generators. Each generator picks operands
 * at random and computes the answer first, then writes the prompt and explanation from the same
 * numbers, so every task has an exact integer result. Only the difficulty is saved in preferences.
 */
package ru.cyrivo.app.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.random.Random

/**
 * «Умный счёт»: разнонаправленно усложняющиеся примеры из простых +/− и ÷ ×
 * до уравнений √, % и алгебраических равенств. Пользователь ОБЯЗАН решить сам —
 * калькулятора нет, проверяем набранный результат.
 */
object SmartMathGame {

    /**
     * `prompt` is what the card shows, `answer` is compared by equality with the parsed input, and
     * `explanation` is appended after "Верно." once the answer is right.
     */
    data class Challenge(
        val prompt: String,
        val answer: Int,
        val explanation: String
    )

    /**
     * `label` is shown on the selector buttons and, uppercased, in the level line; `name` is the
     * value stored in preferences.
     */
    enum class Difficulty(val label: String) {
        EASY("Легко"), MEDIUM("Средне"), HARD("Сложно")
    }

    /**
     * Shared palette for the screen; a few one-off shades are written inline where they are used.
     */
    private val bg = Color.rgb(9, 15, 24)
    private val surface = Color.rgb(16, 28, 44)
    private val stroke = Color.rgb(45, 69, 96)
    private val white = Color.rgb(242, 241, 237)
    private val muted = Color.rgb(153, 169, 190)
    private val blue = Color.rgb(78, 158, 255)
    private val gold = Color.rgb(240, 205, 126)
    private val teal = Color.rgb(76, 203, 187)
    private val coral = Color.rgb(241, 120, 93)

    fun show(activity: Activity) {
        // The only persisted value is the enum name under key "difficulty"; it is read again every
        // time the screen opens.
        val prefs = activity.getSharedPreferences("tm_smart_math", Context.MODE_PRIVATE)
        // A stored string that matches no enum constant makes `valueOf` throw, and the catch falls
        // back to MEDIUM instead of failing to open the screen.
        var difficulty = try {
            Difficulty.valueOf(prefs.getString("difficulty", Difficulty.MEDIUM.name) ?: Difficulty.MEDIUM.name)
        } catch (_: Throwable) { Difficulty.MEDIUM }

        // These counters live only for this `show` call, so they start at zero each time the
        // screen opens; the closures below capture and update them.
        var solved = 0
        var streak = 0
        var challenge = next(difficulty)

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(bg)
            setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10))
        }

        root.addView(label(activity, "УМНЫЙ СЧЁТ", 22, true, white).apply {
            gravity = Gravity.CENTER
        })
        val stats = label(activity, "", 12, false, muted).apply { setPadding(0, dp(activity, 4), 0, dp(activity, 12)) }
        root.addView(stats)

        val difficultyRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        // A linked map keeps insertion order EASY, MEDIUM, HARD, so `bindDifficulty` visits the
        // buttons in the same order they were added.
        val diffButtons = linkedMapOf<Difficulty, TextView>()
        Difficulty.entries.forEachIndexed { index, entry ->
            val btn = label(activity, entry.label, 12, true, white).apply {
                gravity = Gravity.CENTER
                isClickable = true
                setPadding(dp(activity, 8), 0, dp(activity, 8), 0)
            }
            diffButtons[entry] = btn
            // Zero width with weight 1 splits the row into three equal buttons; only the second
            // and third get a start margin, so there is no gap at the left edge.
            val params = LinearLayout.LayoutParams(0, dp(activity, 40), 1f).apply {
                if (index > 0) marginStart = dp(activity, 5)
            }
            difficultyRow.addView(btn, params)
        }
        root.addView(difficultyRow)

        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 18), dp(activity, 18), dp(activity, 18), dp(activity, 18))
            background = rounded(surface, stroke, dp(activity, 20))
        }
        val levelLabel = label(activity, "", 11, true, gold).apply { this.letterSpacing = 0.1f }
        val prompt = label(activity, "", 22, true, white).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(activity, 18), 0, dp(activity, 18))
            setLineSpacing(0f, 1.14f)
        }
        val answer = EditText(activity).apply {
            // The signed flag matters because several generators can produce negative answers,
            // e.g. medium (24×4) − (69×6) = −318.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            textSize = 22f
            setTextColor(white)
            setHintTextColor(muted)
            hint = "Ответ"
            gravity = Gravity.CENTER
            background = rounded(Color.rgb(12, 23, 37), Color.rgb(55, 84, 118), dp(activity, 15))
            setPadding(dp(activity, 10), 0, dp(activity, 10), 0)
        }
        val feedback = label(activity, "", 12, false, muted).apply {
            setPadding(0, dp(activity, 10), 0, 0)
            setLineSpacing(0f, 1.12f)
        }
        val check = label(activity, "Проверить", 14, true, white).apply {
            gravity = Gravity.CENTER
            isClickable = true
            background = rounded(Color.rgb(18, 55, 92), blue, dp(activity, 15))
        }
        card.addView(levelLabel)
        card.addView(prompt)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        card.addView(answer, LinearLayout.LayoutParams(-1, dp(activity, 54)))
        card.addView(feedback)
        card.addView(check, LinearLayout.LayoutParams(-1, dp(activity, 50)).apply {
            topMargin = dp(activity, 14)
        })
        root.addView(card, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(activity, 12)
        })

        // Rebuilds the background of every button on each call, so exactly one button, the current
        // `difficulty`, looks active.
        fun bindDifficulty() {
            diffButtons.forEach { (entry, button) ->
                val active = entry == difficulty
                button.setTextColor(if (active) gold else muted)
                button.background = rounded(
                    if (active) Color.rgb(31, 47, 67) else Color.rgb(13, 24, 38),
                    if (active) Color.rgb(112, 92, 55) else stroke,
                    dp(activity, 13)
                )
            }
        }

        // Empties the input each time. When `clearFeedback` is false the previous feedback text
        // and colour are left as they were.
        fun render(clearFeedback: Boolean = true) {
            levelLabel.text = "${difficulty.label.uppercase()} · БЕЗ КАЛЬКУЛЯТОРА"
            prompt.text = challenge.prompt
            answer.setText("")
            if (clearFeedback) {
                feedback.text = ""
                feedback.setTextColor(muted)
            }
            stats.text = "Решено: $solved · серия: $streak"
            answer.requestFocus()
        }

        // Switching difficulty saves the choice, drops the current task for a new one and resets
        // the streak, but keeps the solved count.
        diffButtons.forEach { (entry, button) ->
            button.setOnClickListener {
                difficulty = entry
                // `apply()` writes the preference asynchronously, so the click is not blocked on
                // disk.
                prefs.edit().putString("difficulty", entry.name).apply()
                challenge = next(difficulty)
                streak = 0
                bindDifficulty()
                render(clearFeedback = true)
            }
        }

        check.setOnClickListener {
            // Empty text, non-digits or a number outside Int range all give null, which shows
            // "Введи число." and also breaks the streak.
            val value = answer.text.toString().trim().toIntOrNull()
            if (value != null && value == challenge.answer) {
                solved++
                streak++
                feedback.setTextColor(teal)
                feedback.text = "Верно. ${challenge.explanation}"
                stats.text = "Решено: $solved · серия: $streak"
                challenge = next(difficulty)
                // challenge already holds the next task, and the success text stays visible until
                // this delayed render clears it and the input after 700 ms; until then Check is
                // off, so the old answer is not checked against the new task.
                check.isEnabled = false
                answer.postDelayed({ check.isEnabled = true; render(clearFeedback = true) }, 700)
            } else {
                // A wrong answer keeps the same challenge; `selectAll` lets the next keystrokes
                // overwrite the old attempt.
                streak = 0
                feedback.setTextColor(coral)
                feedback.text = if (value == null) "Введи число." else "Не сходится. Попробуй ещё раз."
                stats.text = "Решено: $solved · серия: $streak"
                answer.selectAll()
            }
        }

        // Colours the selector and fills the card before the root view is handed to the host.
        bindDifficulty()
        render(clearFeedback = true)

        FullScreenHost.show(activity, root, "Умный счёт")
    }

    /**
     * Each generator picks one of its branches uniformly. `Random.nextInt(from, until)` excludes
     * the upper bound in every range below.
     */
    fun next(difficulty: Difficulty): Challenge = when (difficulty) {
        Difficulty.EASY -> easy()
        Difficulty.MEDIUM -> medium()
        Difficulty.HARD -> hard()
    }

    /**
     * Multiplication is applied before the sum, as the explanation shows: a=20, b=4, multiplier=3,
     * c=10 gives 20 + 12 − 10 = 22. Since c can exceed a + b·multiplier (12 + 6 − 29 = −11), easy
     * answers may be negative.
     */
    private fun easy(): Challenge = when (Random.nextInt(4)) {
        0 -> {
            val a = Random.nextInt(12, 48)
            val b = Random.nextInt(3, 10)
            val c = Random.nextInt(5, 30)
            val multiplier = Random.nextInt(2, 7)
            val value = a + b * multiplier - c
            Challenge("$a + $b × $multiplier − $c = ?", value, "$a + ${b * multiplier} − $c = $value.")
        }
        1 -> {
            val divisor = Random.nextInt(4, 13)
            val quotient = Random.nextInt(4, 13)
            // The dividend is built as a product, so the displayed division is always exact, e.g.
            // 7×9 = 63 gives "63 ÷ 7".
            val dividend = divisor * quotient
            val add = Random.nextInt(8, 30)
            val value = quotient + add
            Challenge("$dividend ÷ $divisor + $add = ?", value, "$dividend ÷ $divisor = $quotient, затем +$add = $value.")
        }
        2 -> {
            val percent = listOf(10, 20, 25, 50).random()
            // Multiples of 20 make 25% an integer (25% of 80 = 20), and multiples of 10 do the
            // same for 10, 20 and 50%, so the integer division at `part` loses nothing.
            val base = if (percent == 25) Random.nextInt(4, 21) * 20 else Random.nextInt(4, 21) * 10
            val add = Random.nextInt(5, 28)
            val part = base * percent / 100
            Challenge("$percent% от $base + $add = ?", part + add, "$percent% от $base = $part, затем +$add.")
        }
        else -> {
            val a = Random.nextInt(11, 30)
            val b = Random.nextInt(11, 30)
            val c = Random.nextInt(6, 22)
            val value = a + b - c
            Challenge("$a + $b − $c = ?", value, "$a + $b = ${a + b}, затем −$c = $value.")
        }
    }

    /**
     * Same pattern as `easy` with five branches and larger ranges.
     */
    private fun medium(): Challenge = when (Random.nextInt(5)) {
        0 -> {
            val a = Random.nextInt(24, 65)
            val b = Random.nextInt(4, 10)
            val c = Random.nextInt(18, 70)
            val d = Random.nextInt(2, 7)
            val value = a * b - c * d
            Challenge("($a × $b) − ($c × $d) = ?", value, "${a * b} − ${c * d} = $value.")
        }
        1 -> {
            val divisor = Random.nextInt(4, 11)
            val quotient = Random.nextInt(18, 55)
            val dividend = divisor * quotient
            val add = Random.nextInt(12, 46)
            val value = quotient + add
            Challenge("($dividend ÷ $divisor) + $add = ?", value, "$dividend ÷ $divisor = $quotient; $quotient + $add = $value.")
        }
        2 -> {
            // The square is shown under the root sign, so the root is a whole number from 10 to
            // 20.
            val root = Random.nextInt(10, 21)
            val square = root * root
            val multiplier = Random.nextInt(4, 10)
            val subtract = Random.nextInt(15, 60)
            val value = root * multiplier - subtract
            Challenge("√$square × $multiplier − $subtract = ?", value, "√$square = $root; ${root * multiplier} − $subtract = $value.")
        }
        3 -> {
            val percent = listOf(15, 20, 30, 35, 40).random()
            // Every listed percent is a multiple of 5 and the base a multiple of 20, so the part
            // is exact, e.g. 35% of 200 = 70.
            val base = Random.nextInt(10, 31) * 20
            val part = base * percent / 100
            val add = Random.nextInt(17, 60)
            val value = part + add
            Challenge("$percent% от $base + $add = ?", value, "$percent% от $base = $part; +$add = $value.")
        }
        else -> {
            // The equation is built backwards from x: x=12, a=3, b=10 gives "3·x + 10 = 46", and
            // the expected answer is 12.
            val x = Random.nextInt(9, 35)
            val a = Random.nextInt(2, 7)
            val b = Random.nextInt(8, 35)
            val result = a * x + b
            Challenge("Найди x:  $a·x + $b = $result", x, "$result − $b = ${result - b}; делим на $a → x = $x.")
        }
    }

    /**
     * Six branches; results can be negative, e.g. 25% of 400 − 15² = 100 − 225 = −125.
     */
    private fun hard(): Challenge = when (Random.nextInt(6)) {
        0 -> {
            val a = Random.nextInt(13, 24)
            val b = Random.nextInt(7, 13)
            val divisor = listOf(4, 6, 8, 10, 12).random()
            val squareDiff = a * a - b * b
            // Rounds squareDiff down to a multiple of divisor, and the prompt subtracts that
            // remainder, so the division is exact. For example, 14² − 7² = 147 with divisor 10
            // gives aligned 140 and quotient 14. Because a ≥ 13 > b, squareDiff is positive and the
            // remainder is never negative.
            val aligned = squareDiff - (squareDiff % divisor)
            val add = Random.nextInt(17, 48)
            val quotient = aligned / divisor
            val value = quotient + add
            // The subtracted term is the remainder `squareDiff − aligned`, so the bracket equals
            // `aligned`; when the remainder is 0 the prompt shows "− 0".
            Challenge("($a² − $b² − ${squareDiff - aligned}) ÷ $divisor + $add = ?", value, "В скобках $aligned; ÷$divisor = $quotient; +$add = $value.")
        }
        1 -> {
            val x = Random.nextInt(14, 42)
            val divisor = listOf(2, 3, 4, 5, 6).random()
            val constant = Random.nextInt(8, 28)
            // Integer division drops the fraction, so `recovered` is the multiple of `divisor`
            // that the shown equation implies, which can differ from x: x=17, divisor 5 gives 3 +
            // constant and recovered 15. The answer is built from `recovered`.
            val result = x / divisor + constant
            val recovered = (result - constant) * divisor
            val multiplier = Random.nextInt(2, 6)
            val subtract = Random.nextInt(8, 34)
            val value = multiplier * recovered - subtract
            Challenge("Если x ÷ $divisor + $constant = $result, чему равно $multiplier·x − $subtract?", value, "x = ${result - constant} × $divisor = $recovered; затем $multiplier×$recovered − $subtract = $value.")
        }
        2 -> {
            val percent = listOf(25, 35, 45, 60).random()
            // Base a multiple of 20 and percents that are multiples of 5 keep `part` an integer,
            // e.g. 45% of 600 = 270.
            val base = Random.nextInt(20, 51) * 20
            val root = Random.nextInt(8, 16)
            val square = root * root
            val part = base * percent / 100
            val value = part - square
            Challenge("$percent% от $base − $root² = ?", value, "$percent% от $base = $part; $root² = $square; разность = $value.")
        }
        3 -> {
            val a = Random.nextInt(7, 16)
            val b = Random.nextInt(6, 14)
            val c = Random.nextInt(3, 9)
            val d = Random.nextInt(10, 40)
            val value = (a + b) * c - d
            Challenge("($a + $b) × $c − $d = ?", value, "$a + $b = ${a + b}; ×$c = ${(a + b) * c}; −$d = $value.")
        }
        4 -> {
            val x = Random.nextInt(8, 31)
            val a = Random.nextInt(3, 8)
            val b = Random.nextInt(6, 30)
            val c = Random.nextInt(2, 6)
            // Both expressions use the same x and b: x=10, a=3, b=6, c=2 gives "3·x − 6 = 24" and
            // expects 2×10 + 6 = 26.
            val given = a * x - b
            val value = c * x + b
            Challenge("Если $a·x − $b = $given, чему равно $c·x + $b?", value, "x = ($given + $b) ÷ $a = $x; $c×$x + $b = $value.")
        }
        else -> {
            val root = Random.nextInt(11, 20)
            val square = root * root
            val add = Random.nextInt(15, 55)
            val multiplier = Random.nextInt(2, 7)
            val value = root * multiplier + add
            Challenge("√$square × $multiplier + $add = ?", value, "√$square = $root; $root×$multiplier = ${root * multiplier}; +$add = $value.")
        }
    }

    /**
     * The Int size goes to the float `textSize` setter, which takes sp; turning off font padding
     * trims the extra space above and below the text.
     */
    private fun label(activity: Activity, value: String, sp: Int, bold: Boolean, color: Int): TextView =
        TextView(activity).apply {
            text = value
            textSize = sp.toFloat()
            setTextColor(color)
            includeFontPadding = false
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    /**
     * The stroke width of 1 is in raw pixels, unlike the radius, which callers pass through `dp`.
     * Every call returns a new drawable.
     */
    private fun rounded(fill: Int, strokeColor: Int, radiusPx: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(fill)
            cornerRadius = radiusPx.toFloat()
            setStroke(1, strokeColor)
        }

    /**
     * Scales by screen density and truncates, e.g. 12 at density 2.75 becomes 33 px.
     */
    private fun dp(activity: Activity, v: Int): Int =
        (v * activity.resources.displayMetrics.density).toInt()
}
