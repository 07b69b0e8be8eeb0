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

    /**
     * Короткие проверяемые факты для паузы, без морали. Источник указан у каждого.
     */
    private val facts: List<Fact> = listOf(
        Fact("Правило 20-20-20", "Каждые 20 минут у экрана переводи взгляд на 20 секунд на предмет примерно в 6 метрах.", "American Academy of Ophthalmology"),
        Fact("Моргание", "Обычно человек моргает около 15 раз в минуту, а за экраном — примерно 5–7 раз.", "American Academy of Ophthalmology"),
        Fact("Дыхание в покое", "Взрослый в покое обычно делает 12–20 вдохов в минуту. В дыхательной паузе CyriVo их 6.", "Cleveland Clinic"),
        Fact("Пульс", "Нормальный пульс взрослого в покое — от 60 до 100 ударов в минуту.", "American Heart Association"),
        Fact("Свет Луны", "Свет от Луны доходит до Земли чуть больше чем за секунду.", "NASA"),
        Fact("Минута на орбите", "Земля движется вокруг Солнца со скоростью около 30 км/с: за минуту — примерно 1 800 км.", "NASA"),
        Fact("Энергия мозга", "Мозг весит около 2% массы тела, а в покое расходует около 20% энергии организма.", "Raichle, Gusnard, PNAS, 2002"),
        Fact("Движение", "ВОЗ советует взрослым 150–300 минут умеренной активности в неделю — это от 22 минут в день.", "ВОЗ, рекомендации 2020 года"),
        Fact("Сон", "Взрослым рекомендуют спать 7 часов и больше каждую ночь.", "American Academy of Sleep Medicine, Sleep Research Society"),
        Fact("Кончики пальцев", "На квадратном сантиметре кончика пальца — около 240 осязательных рецепторов, одна из самых чувствительных зон тела.", "Johansson, Vallbo, J. Physiol., 1979"),
        Fact("Микроперерывы", "Перерывы до 10 минут в обзоре 22 исследований заметно снижали усталость и прибавляли бодрости.", "Albulescu et al., PLOS ONE, 2022")
    )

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
