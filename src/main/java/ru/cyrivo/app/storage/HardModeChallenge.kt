/*
 * Generates randomized hard puzzles of six kinds. Each one comes back as a Challenge holding the
 * prompt, the expected answer as a string, a hint, and a step-by-step explanation built from the
 * same random numbers. next() picks one generator. Each generator draws its own values, computes
 * the answer first, then formats the Russian text around those numbers. Nothing is kept between
 * calls.
 */
package ru.cyrivo.app.storage

import kotlin.random.Random

object HardModeChallenge {

    data class Challenge(
        val type: String,
        val prompt: String,
        val answer: String,
        val hint: String,
        val explanation: String,
        val difficulty: String = "Сложно",
    )

    /**
     * Random.nextInt(6) yields 0..5, so each of the six generators has equal chance, with 5
     * falling to oddOneOut.
     */
    fun next(): Challenge = when (Random.nextInt(6)) {
        0 -> multiStepMath()
        1 -> equation()
        2 -> alternatingSequence()
        3 -> rulePuzzle()
        4 -> attentionPositions()
        else -> oddOneOut()
    }

    private fun multiStepMath(): Challenge {
        val a = Random.nextInt(7, 19)
        val b = Random.nextInt(4, 11)
        val c = Random.nextInt(5, 15)
        val d = Random.nextInt(3, 9)
        val e = Random.nextInt(11, 37)
        val p1 = a * b
        val p2 = c * d
        // Upper bounds of nextInt are exclusive, so the smallest result is 7×4 + 5×3 − 36 = 7 and
        // the answer is never negative.
        val answer = p1 + p2 - e
        return Challenge(
            type = "Многошаговая математика",
            prompt = "Посчитай без калькулятора:\n\n($a × $b) + ($c × $d) − $e = ?",
            answer = "$answer",
            hint = "Разбей выражение на два произведения, затем сложи их и вычти последнее число.",
            explanation = "$a × $b = $p1.\n$c × $d = $p2.\n$p1 + $p2 = ${p1 + p2}.\n${p1 + p2} − $e = $answer.\n\nОтвет: $answer.",
        )
    }

    private fun equation(): Challenge {
        val x = Random.nextInt(6, 24)
        val a = Random.nextInt(3, 9)
        val b = Random.nextInt(7, 31)
        // x is drawn first and rhs is built from it, so the equation always has a whole-number
        // solution; e.g. a=3, x=10, b=7 gives 37, then 30, then 10.
        val rhs = a * x + b
        val reduced = rhs - b
        return Challenge(
            type = "Уравнение",
            prompt = "Найди x:\n\n$a·x + $b = $rhs",
            answer = "$x",
            hint = "Сначала убери $b из обеих частей, затем раздели остаток на $a.",
            explanation = "$a·x + $b = $rhs\n$a·x = $rhs − $b = $reduced\nx = $reduced ÷ $a = $x.\n\nОтвет: $x.",
        )
    }

    private fun alternatingSequence(): Challenge {
        val add = Random.nextInt(2, 7)
        val mul = Random.nextInt(2, 4)
        val start = Random.nextInt(2, 8)
        val values = mutableListOf(start)
        var v = start
        // Even i adds and odd i multiplies, giving six shown values. The last step (i=4) is an
        // addition, so the hidden next step is a multiplication; e.g. start 2, add 3, mul 2 gives
        // 2, 5, 10, 13, 26, 29 and then 58.
        repeat(5) { i ->
            v = if (i % 2 == 0) {
                v + add
            } else {
                v * mul
            }
            values.add(v)
        }
        val answer = v * mul
        // The explanation pairs index from zipWithNext has the same parity as the repeat index, so
        // each pair gets the operation that produced it.
        return Challenge(
            type = "Последовательность",
            prompt = "Найди следующий элемент. Правило чередуется:\n\n${values.joinToString("  →  ")}  →  ?",
            answer = "$answer",
            hint = "Операции повторяются через одну. Ищи два чередующихся шага.",
            explanation = "Здесь чередуются две операции: +$add, затем ×$mul.\n" +
                values.zipWithNext().mapIndexed { i, pair ->
                    if (i % 2 == 0) "${pair.first} + $add = ${pair.second}" else "${pair.first} × $mul = ${pair.second}"
                }.joinToString("\n") +
                "\nСледующий шаг: $v × $mul = $answer.\n\nОтвет: $answer.",
        )
    }

    private fun rulePuzzle(): Challenge {
        val offset = Random.nextInt(2, 8)
        val k = Random.nextInt(2, 5)
        val a = Random.nextInt(2, 6)
        // The inputs are spaced by 2, so the asked value q continues the same series.
        val b = a + 2
        val c = b + 2
        val q = c + 2

        // Example: k=2, offset=3 and n=4 give 16 + 8 + 3 = 27.
        fun value(n: Int): Int = n * n + k * n + offset

        return Challenge(
            type = "Найди правило",
            prompt = "Одно правило работает для всех строк:\n\n$a → ${value(a)}\n$b → ${value(b)}\n$c → ${value(c)}\n$q → ?",
            answer = "${value(q)}",
            hint = "Сравни результат с квадратом исходного числа и посмотри, что ещё системно добавляется.",
            explanation = "Правило: n² + ${k}·n + $offset.\n" +
                "$a² + ${k}·$a + $offset = ${value(a)}\n" +
                "$b² + ${k}·$b + $offset = ${value(b)}\n" +
                "$c² + ${k}·$c + $offset = ${value(c)}\n" +
                "$q² + ${k}·$q + $offset = ${value(q)}.\n\nОтвет: ${value(q)}.",
        )
    }

    private fun attentionPositions(): Challenge {
        // There are twelve digits from 1 to 9. The positions are one-based and drawn from separate
        // ranges (1–4, 5–8, 9–12), so the three positions never coincide.
        val digits = List(12) { Random.nextInt(1, 10) }
        val p1 = Random.nextInt(1, 5)
        val p2 = Random.nextInt(5, 9)
        val p3 = Random.nextInt(9, 13)
        val n1 = digits[p1 - 1]
        val n2 = digits[p2 - 1]
        val n3 = digits[p3 - 1]
        val answer = n1 * 2 + n2 + n3
        return Challenge(
            type = "Внимание",
            prompt = "Не спеши. Дан ряд:\n\n${digits.joinToString("  ")}\n\nУдвой число на позиции $p1 и прибавь числа на позициях $p2 и $p3. Ответ?",
            answer = "$answer",
            hint = "Позиции считаются слева направо, начиная с 1.",
            explanation = "Позиция $p1: $n1 → удваиваем: ${n1 * 2}.\nПозиция $p2: $n2.\nПозиция $p3: $n3.\n${n1 * 2} + $n2 + $n3 = $answer.\n\nОтвет: $answer.",
        )
    }

    private fun oddOneOut(): Challenge {
        val divisor = listOf(4, 6, 7, 8, 9).random()
        // Each good value is a multiple of divisor between 3× and 17×.
        val good = List(9) { Random.nextInt(3, 18) * divisor }
        var odd: Int
        // Redraws from 15..129 until the value is not a multiple of divisor, so exactly one number
        // breaks the rule.
        do {
            odd = Random.nextInt(15, 130)
        } while (odd % divisor == 0 || good.contains(odd))
        // Shuffling hides the odd number's position, which would otherwise always be last.
        val values = (good + odd).shuffled()
        return Challenge(
            type = "Логика + внимание",
            prompt = "Девять чисел подчиняются одному правилу, одно — нет:\n\n${values.joinToString("   ")}\n\nКакое число лишнее?",
            answer = "$odd",
            hint = "Проверь общий делитель/кратность, а не визуальное сходство.",
            explanation = "Все числа, кроме $odd, делятся на $divisor без остатка.\n$odd ÷ $divisor даёт остаток ${odd % divisor}.\n\nЛишнее число: $odd.",
        )
    }
}
