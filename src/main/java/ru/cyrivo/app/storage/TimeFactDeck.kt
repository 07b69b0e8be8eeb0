package ru.cyrivo.app.storage

import kotlin.math.roundToInt

/**
 * Holds a fixed deck of time-scale fact cards, each unlocked once elapsed minutes reach its
 * threshold.
 */
object TimeFactDeck {
    /**
     * minMinutes is the unlock threshold in whole minutes, and tone is a free-form label string.
     */
    data class Card(
        val minMinutes: Int,
        val title: String,
        val body: String,
        val tone: String,
        val source: String = ""
    )

    // Picks the card with the highest threshold already reached.
    fun forElapsedMs(ms: Long): Card {
        /**
         * Integer division truncates, so 599_999 ms gives 9 minutes, and negative input is clamped
         * to 0.
         */
        val minutes = (ms / 60_000L).toInt().coerceAtLeast(0)
        /**
         * lastOrNull only finds the highest reached threshold because the list is sorted
         * ascending. For example, 47 minutes passes 0 through 45 and stops before 50, so the
         * 45-minute card is returned. The first card is the fallback when nothing matches.
         */
        return cards.lastOrNull { minutes >= it.minMinutes } ?: cards.first()
    }

    /**
     * Rounds to the nearest minute, unlike forElapsedMs, which truncates. For example, 599_999 ms
     * gives 10 here but 9 there, which selects the 8-minute card.
     */
    fun exactMinutes(ms: Long): Int = (ms / 60_000.0).roundToInt().coerceAtLeast(0)

    /**
     * Keep the entries in ascending minMinutes order, since forElapsedMs depends on it. The 0
     * entry covers every non-negative minute count.
     */
    private val cards = listOf(
        Card(0, "Старт", "Пока прошло меньше 5 минут. Здесь не будет морали — только масштаб времени, когда он станет заметным.", "мягкая"),
        Card(5, "5 минут", "Если бы такой темп повторялся каждый день, за год набралось бы 30 ч 25 мин.", "нейтральная"),
        Card(8, "Около 8 минут", "Примерно столько свету нужно, чтобы добраться от Солнца до Земли.", "космос", "NASA Earth / NASA Space Place"),
        Card(10, "10 минут", "10 минут в день — это 60 ч 50 мин за год. Просто математика, без оценки того, как ты должен проводить это время.", "нейтральная"),
        Card(15, "15 минут", "15 минут — это 900 секунд. Если короткий ролик длится 15 секунд, в это окно помещается 60 таких роликов.", "нейтральная"),
        Card(20, "20 минут", "20 минут в день превращаются в 121 ч 40 мин за год — чуть больше пяти суток.", "возможность"),
        Card(25, "25 минут", "100 роликов по 15 секунд — это ровно 25 минут чистого просмотра.", "нейтральная"),
        Card(30, "30 минут", "Полчаса — это 2,08% целых суток. За 30 дней такой ежедневный отрезок складывается в 15 часов.", "нейтральная"),
        Card(40, "40 минут", "За 40 минут Международная космическая станция при скорости около 28 000 км/ч проходит примерно 18 700 км по орбите.", "космос", "NASA Spot the Station; расстояние рассчитано из опубликованной скорости"),
        Card(45, "45 минут", "45 минут в день — 273 ч 45 мин за год. Это уже больше 11 суток суммарного времени.", "возможность"),
        Card(50, "50 минут", "200 коротких роликов по 15 секунд — 50 минут просмотра.", "нейтральная"),
        Card(60, "1 час", "1 час в день — 365 часов за год, то есть 15 суток и 5 часов.", "масштаб"),
        Card(75, "75 минут", "Если сегодня это именно отдых и ты выбрал его сознательно — это тоже нормальный результат. CyriVo нужен прежде всего против автоматического продолжения.", "мягкая"),
        Card(90, "90 минут", "Примерно за 90 минут Международная космическая станция делает один оборот вокруг Земли.", "космос", "NASA Spot the Station"),
        Card(100, "100 минут", "300 роликов по 20 секунд — 100 минут, то есть 1 час 40 минут.", "нейтральная"),
        Card(120, "2 часа", "2 часа — 8,33% календарных суток. Если такой объём повторять ежедневно, за год получится 730 часов.", "масштаб"),
        Card(180, "3 часа", "3 часа — это одна восьмая календарных суток. Сегодняшняя цифра уже достаточно большая, чтобы просто заметить её.", "нейтральная"),
        Card(240, "4 часа", "4 часа — одна шестая суток. Факт не говорит, что время потрачено зря; он лишь делает масштаб видимым.", "мягкая"),
    )

    /**
     * Returns the number of cards in the deck.
     */
    fun size(): Int = cards.size
}
