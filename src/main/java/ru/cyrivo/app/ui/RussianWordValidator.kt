/*
 * Decides whether a word counts as valid Russian and reports each verdict through the callback,
 * along with a label naming where the verdict came from. validate normalizes the word and then
 * tries three sources in turn: the bundled set, the shared cache and the platform spell checker.
 * Only the spell checker path is asynchronous; it ends in onGetSuggestions or in a delayed timeout
 * on the main looper. The fields pending and requestId tie each answer to the newest request. The
 * bundled set and the cache live in the companion object, so every instance shares them.
 */
package ru.cyrivo.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.textservice.SentenceSuggestionsInfo
import android.view.textservice.SpellCheckerSession
import android.view.textservice.SuggestionsInfo
import android.view.textservice.TextInfo
import android.view.textservice.TextServicesManager
import java.util.Locale

/**
 * Проверка русского слова: сначала встроенный список, затем кэш результатов,
 * затем системный словарь Android.
 */
class RussianWordValidator(
    private val context: Context,
    private val onResult: (word: String, accepted: Boolean, source: String) -> Unit
) : SpellCheckerSession.SpellCheckerSessionListener {

    /**
     * Timeouts are posted to the main looper so they can be cancelled together in close.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var session: SpellCheckerSession? = null
    /**
     * The word awaiting a spell checker answer, or null when none is outstanding; an answer, a
     * timeout, an error or close clears it, so only one of them reports.
     */
    private var pending: String? = null
    /**
     * Grows with each spell checker request; late answers and timeouts compare against it to
     * detect that a newer request replaced theirs.
     */
    private var requestId: Int = 0

    fun validate(word: String) {
        // For example, " Ёлка " becomes "елка", which the bundled set contains.
        val normalized = normalize(word)
        if (normalized in BUNDLED_WORDS) {
            RESULT_CACHE[normalized] = true
            onResult(normalized, true, "bundled")
            return
        }
        val cached = RESULT_CACHE[normalized]
        if (cached != null) {
            onResult(normalized, cached, "cache")
            return
        }

        val manager = context.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE)
            as? TextServicesManager
        // With no enabled spell checker the rejection is not cached, so a later call for the same
        // word tries the system again.
        if (manager == null || !manager.isSpellCheckerEnabled) {
            onResult(normalized, false, "no_system_dictionary")
            return
        }

        pending = normalized
        requestId += 1
        val thisRequest = requestId

        try {
            // The session is created on first use and reused for later words until close.
            if (session == null) {
                session = manager.newSpellCheckerSession(
                    null,
                    Locale("ru", "RU"),
                    this,
                    true
                )
            }
            // Only the attributes are read, so one suggestion is enough.
            // The request id rides as the sequence number, so its answer can be matched to it.
            session?.getSuggestions(arrayOf(TextInfo(normalized, 0, thisRequest)), 1, false)
        } catch (_: Throwable) {
            // Clearing pending here means a late answer for this word is ignored; the return also
            // skips posting a timeout.
            if (pending == normalized) pending = null
            onResult(normalized, false, "system_error")
            return
        }

        // Если спеллчекер не ответил вовремя, слово отклоняется по таймауту.
        handler.postDelayed({
            // A newer request changes requestId and an answer clears pending, so only an
            // unanswered latest request reports a timeout after 850 ms.
            if (requestId == thisRequest && pending == normalized) {
                pending = null
                onResult(normalized, false, "system_timeout")
            }
        }, 850L)
    }

    override fun onGetSuggestions(results: Array<SuggestionsInfo?>?) {
        // Only one word is in flight at a time; an answer for a request that a newer call replaced
        // is dropped, so it is not reported as the newer word's verdict.
        val word = pending ?: return
        val info = results?.firstOrNull()
        // When no info arrives, the sequence check is skipped and the attributes default to 0,
        // which rejects the word.
        if (info != null && info.sequence != requestId) return
        pending = null
        val attrs = info?.getSuggestionsAttributes() ?: 0
        // Infix and binds tighter than !=, so each flag test masks first. For example,
        // IN_THE_DICTIONARY alone accepts the word, while adding LOOKS_LIKE_TYPO rejects it.
        val recognized = attrs and
            SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY != 0
        val looksLikeTypo = attrs and
            SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO != 0
        val accepted = recognized && !looksLikeTypo
        // Both accepted and rejected system verdicts are cached; timeouts and errors are not.
        RESULT_CACHE[word] = accepted
        onResult(word, accepted, "system")
    }

    /**
     * Sentence-level checks are never requested, so this callback does nothing.
     */
    override fun onGetSentenceSuggestions(results: Array<SentenceSuggestionsInfo?>?) = Unit

    fun close() {
        // A null token removes every pending timeout posted to this handler.
        handler.removeCallbacksAndMessages(null)
        pending = null
        session?.close()
        session = null
    }

    companion object {
        /**
         * Replacing ё with е makes both spellings of a word share one bundled entry and one cache
         * key.
         */
        private fun normalize(value: String): String =
            value.trim().lowercase().replace('ё', 'е')

        /**
         * Встроенный список обычных русских слов. Проверяется раньше системного
         * словаря; слова короче трёх букв отбрасываются.
         */
        private val BUNDLED_WORDS: Set<String> = """акт атом арка аркан артист атака банк бар борт брат брак брус буква вагон вода вор ворс гора горка град граф дар дело день дом драма друг дуга ель игра икра кадр карта каре кара каша клад клин кит кот кран крик круг куст лак лапа лес лента лик мак маска метр метро мир море мост мрак налет нить нитка нора нос нота окно пара парк пена план плата пора порт пост рак рама рана река рис рок ром роса рот руда сад сирена сок сом сон сорт сова срок стена стон стоп стук тара танк тигр тина ток том торф торт торс трек трон трос утро фото фора фарт тир шар шкаф шаг шум
ад адрес азарт айва акула алмаз амбар ангел арбуз арфа бал балка баня бас башня бег беда белка билет бинт блок бок бор борщ бой бокс болт борода бочка бук букет бумага бык вал ваза вата век вена вера вес весна ветер вид вилка вино винт волк волна ворот врач враг вход газ газон гайка герой глаз глина год голос гость гриб груз дверь двор девочка дед диск дождь долг доска дуб дым еда еж елка зал замок знак зуб игла изба имя иней кабан камень канат капля карман каска кедр кино кисть ключ книга кожа конь корабль кость кофе край круг крыша кукла курс лампа лед лев лето лист ложка лук луна луч май майка мама марш мед медь мел меч мешок мода мука мяч небо нож ноль обед огонь озеро оса осень остров отец пакет палка пар песок петух пила пирог плод пол поле пояс пруд пыль рог роза рука рыба ряд салат свет след снег стол стул суп сыр тайна театр тело тень тест трава труд угол утка фильм фон хлеб ход цвет чай шарф школа щит этаж юла язык якорь
автор билет ветер город фора фарт кара тир диван завод закон канал класс комната костюм кресло линия машина минута модель монета мотор народ номер палец песня письмо поезд полка проект район рынок слово товар точка улица форма центр число экран
время жизнь человек деньги внимание выбор привычка просмотр ролик клип пауза дыхание тишина зарядка глаза память слова башня змейка уровень цель попытка массаж ладонь фокус экран отдых
быстрый тихий новый старый большой малый белый черный синий теплый день ночь утро вечер свет звук рука палец точка линия круг место путь шаг выбор смысл факт мысль"""
            .trim()
            .split(Regex("\\s+"))
            .filter { it.length >= 3 }
            .toSet()

        /**
         * Кэш результатов проверки в порядке обращения; хранит не больше 512 слов.
         */
        private val RESULT_CACHE = object : LinkedHashMap<String, Boolean>(256, 0.75f, true) {
            // Access order is enabled, so after each insertion that pushes the size past 512, the
            // least recently read or written entry is dropped.
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<String, Boolean>?
            ): Boolean = size > 512
        }
    }
}
