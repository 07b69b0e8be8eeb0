/*
 * Holds a fixed list of Russian word rounds and checks whether a guess can be spelled from a
 * round's source word. Both strings first pass through normalize, then canBuild spends each source
 * letter at most once, so a guess that repeats a letter needs that letter repeated in the source.
 */
package ru.cyrivo.app.games

import java.util.Locale

object RussianWordRounds {
    /**
     * Sources are uppercase and accepted words lowercase, so comparisons involving them rely on
     * normalize lowercasing both sides.
     */
    val rounds = listOf(
        WordRound("САМОКАТ", setOf("кот", "ток", "том", "мак", "сок", "сом", "акт", "атом", "маска")),
        WordRound("КАРТИНА", setOf("карта", "кара", "рана", "икра", "кран", "арка", "тара", "нитка", "тина", "танк", "тир")),
        WordRound("РАДУГА", setOf("дуга", "руда", "дар", "град", "друг", "удар")),
        WordRound("ПЛАНЕТА", setOf("план", "лапа", "пена", "лента", "плата", "налет")),
        WordRound("КАЛЕНДАРЬ", setOf("дар", "рак", "лак", "ель", "даль", "клад", "кран", "арка", "рана", "день", "каре")),
        WordRound("КАРАНДАШ", setOf("шар", "рак", "дар", "кран", "арка", "рана", "каша", "аркан", "драка", "кадр")),
        WordRound("ТЕРМОМЕТР", setOf("метр", "море", "том", "ром", "торт", "терем", "метро", "рот", "тот", "метеор")),
        WordRound("ФОТОГРАФИЯ", setOf("фото", "граф", "гора", "игра", "гриф", "тигр", "торф", "рога", "рота", "фора", "фарт", "тир")),
        WordRound("КОНСТРУКТОР", setOf("кот", "ток", "сон", "нос", "рот", "рок", "срок", "трос", "сорт", "рост", "куст", "стук", "курс", "корт", "торс", "утро", "стон")),
        WordRound("НАСТРОЕНИЕ", setOf("сон", "нос", "рот", "рис", "тон", "нота", "сено", "стена", "сирена", "тенор", "сорт", "рост", "трон")),
        WordRound("ЭЛЕКТРИЧКА", setOf("лик", "рак", "лак", "тир", "кит", "чек", "река", "икра", "клетка", "каре", "крик", "трек")),
        WordRound("ПРОСТРАНСТВО", setOf("рот", "сон", "нос", "рост", "сорт", "трос", "пост", "стоп", "спор", "порт", "роса", "нора", "пора", "ворс", "простор", "трон", "сова"))
    )

    /**
     * Lowercases, folds ё into е, then keeps only а to я, dropping spaces, digits, hyphens and
     * Latin letters; for example " Ёлка-2 " becomes "елка".
     */
    fun normalize(value: String): String =
        value.trim()
            .lowercase(Locale.ROOT)
            .replace('ё', 'е')
            .filter { it in 'а'..'я' }

    fun canBuild(candidate: String, source: String): Boolean {
        val word = normalize(candidate)
        val base = normalize(source)
        // Guesses under three letters, or equal to the whole source once normalized, are rejected.
        if (word.length < 3 || word == base) return false
        val available = base.groupingBy { it }.eachCount().toMutableMap()
        word.forEach { letter ->
            val count = available[letter] ?: return false
            // A letter that is already used up fails here: "касса" from "самокат" spends the only
            // с, so the second с returns false.
            if (count <= 0) return false
            available[letter] = count - 1
        }
        return true
    }
}
