package ru.cyrivo.app.ui

object PauseFactDeck {

    // Колода: перемешанный список индексов. Так факты выпадают равнозначно,
    // и нельзя получить один и тот же подряд — пока колода не опустеет и не
    // соберётся заново.
    private val remaining: MutableList<Int> = mutableListOf()
    /**
     * -1 matches no index, so the first shuffle never swaps.
     */
    private var lastIndex: Int = -1

    /**
     * Вытаскивает следующий факт из колоды. Гарантирует равную выпадаемость —
     * каждый факт появится один раз прежде чем любой повторится. И что важно:
     * один и тот же факт НЕ выпадет дважды подряд, даже на границе перемешивания.
     */
    @Synchronized
    fun next(): Fact {
        if (facts.isEmpty()) {
            // The placeholder leaves the deck and lastIndex untouched.
            return Fact("Факт", "Колода временно пуста.")
        }
        if (remaining.isEmpty()) {
            // Колода кончилась — собираем и перемешиваем заново.
            remaining.addAll(facts.indices.shuffled())
            // Чтобы сразу после перетасовки не выпал тот же факт, что только что
            // показали, меняем его местами со вторым в колоде.
            if (remaining.size > 1 && remaining.first() == lastIndex) {
                // Indices in a shuffle are distinct, so the second one always differs from
                // lastIndex: with lastIndex 3, [3, 0, 2] becomes [0, 3, 2].
                val tmp = remaining[1]; remaining[1] = remaining[0]; remaining[0] = tmp
            }
        }
        val idx = remaining.removeAt(0)
        lastIndex = idx
        return facts[idx]
    }

    /** Сколько всего фактов в базе — пригодится, чтобы показывать номер факта из общего числа. */
    fun size(): Int = facts.size

    /**
     * Один факт. Только три поля — title, body, source. Лаконично и по делу.
     * source — необязательный, по умолчанию пустой.
     */
    data class Fact(
        val title: String,
        val body: String,
        val source: String = ""
    )
}
