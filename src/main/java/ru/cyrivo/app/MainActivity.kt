/*
 * Builds the app's only screen in code and keeps its text current. build() lays out the reminder
 * when the intent carries EXTRA_REMINDER_COUNT and the dashboard otherwise, registering each live
 * label in bindings with a lambda that produces its text. render() reloads AppState and the money
 * summary, then reruns every lambda. Redraws come from AppState changes between onStart and
 * onStop, from a REFRESH_MS loop between onResume and onPause, and from some settings actions.
 * Settings go through ask(), which validates input before calling the given save action.
 */
package ru.cyrivo.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import ru.cyrivo.app.data.DiagnosticsExporter
import ru.cyrivo.app.product.BalanceMonitor
import ru.cyrivo.app.product.CharityFundModel
import ru.cyrivo.app.product.DailyFreeLimit
import ru.cyrivo.app.product.InterventionEngine
import ru.cyrivo.app.product.MoneyModel
import ru.cyrivo.app.product.ProductPolicy
import ru.cyrivo.app.storage.AppState
import ru.cyrivo.app.storage.DailyStatsStore
import ru.cyrivo.app.storage.ServerClock
import ru.cyrivo.app.storage.TimeFactDeck
import ru.cyrivo.app.sync.SyncCoordinator
import ru.cyrivo.app.ui.AlternativeGames
import ru.cyrivo.app.ui.ArcadeGames
import ru.cyrivo.app.ui.FallingBlocksGame
import ru.cyrivo.app.ui.MindfulGames
import ru.cyrivo.app.ui.PauseFactDeck
import ru.cyrivo.app.ui.PauseStopGate
import ru.cyrivo.app.ui.PauseTools
import ru.cyrivo.app.ui.ScrollSessionRepository
import ru.cyrivo.app.ui.SmartMathGame

/**
 * The app's one screen: the dashboard, or the reminder screen when the accessibility service
 * starts it with EXTRA_REMINDER_COUNT.
 */
class MainActivity : Activity() {
    companion object {
        /** Set by the accessibility service: how many short videos in a row this session holds. */
        const val EXTRA_REMINDER_COUNT = "ru.cyrivo.app.extra.REMINDER_COUNT"
        /**
         * Fixed dark palette shared by label, button, card and rounded.
         */
        private val BG = Color.rgb(11, 15, 20)
        private val SURFACE = Color.rgb(18, 24, 33)
        private val ELEVATED = Color.rgb(24, 32, 42)
        private val STROKE = Color.rgb(52, 66, 82)
        private val WHITE = Color.rgb(244, 246, 248)
        private val MUTED = Color.rgb(139, 150, 165)
        private val BLUE = Color.rgb(92, 139, 255)
        private val TEAL = Color.rgb(49, 195, 179)
        private val CORAL = Color.rgb(217, 101, 101)
        // Watched time grows between state changes and sync results land in the database without
        // one, so the dashboard is also redrawn on this period while resumed.
        private const val REFRESH_MS = 5_000L
    }

    private val handler = Handler(Looper.getMainLooper())
    // AppState calls listeners on the caller's thread (sync runs on its own executor).
    private val listener: (AppState.UiState) -> Unit = { runOnUiThread { render() } }
    /**
     * Reposts itself after each render, so one chain runs from onResume until onPause removes it.
     */
    private val refresh = object : Runnable { override fun run() { render(); handler.postDelayed(this, REFRESH_MS) } }
    /**
     * Pairs each label with the lambda that gives its text. build clears the list before laying
     * out, so views from a previous layout stop being updated.
     */
    private val bindings = mutableListOf<Pair<TextView, () -> String>>()
    /**
     * The dashboard's unpause button; it is null on the reminder layout.
     */
    private var clearPause: View? = null
    /**
     * Holds defaults until the first render. Most lambdas read this field, while some call
     * AppState themselves.
     */
    private var state = AppState.UiState()
    /**
     * Stays all zero until render computes it from state.
     */
    private var money = ProductPolicy.MoneySummary(0, 0, 0, 0, 0, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No render happens here, so bound labels stay empty until the first listener call or
        // refresh tick.
        build()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new intent, so build sees a new reminder extra; the
        // layout is then rebuilt and filled at once.
        setIntent(intent)
        build()
        render()
    }

    /**
     * The listener lives from onStart to onStop, and the refresh loop from onResume to onPause.
     */
    override fun onStart() { super.onStart(); AppState.subscribe(listener) }
    /**
     * Each resume also kicks a sync.
     */
    override fun onResume() { super.onResume(); SyncCoordinator.kick(this); handler.postDelayed(refresh, REFRESH_MS) }
    override fun onPause() { handler.removeCallbacks(refresh); super.onPause() }
    override fun onStop() { AppState.unsubscribe(listener); super.onStop() }

    private fun build() {
        // Old bindings and clearPause belong to the replaced views, so they are dropped first.
        bindings.clear(); clearPause = null
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(14), dp(14), dp(24)) }
        // The extra alone chooses the layout; a missing count value reads as 0.
        if (intent?.hasExtra(EXTRA_REMINDER_COUNT) == true) reminder(root, intent.getIntExtra(EXTRA_REMINDER_COUNT, 0))
        else dashboard(root)
        setContentView(ScrollView(this).apply { setBackgroundColor(BG); isFillViewport = true; addView(root) })
    }

    /**
     * Adds no bindings, so render returns at once on this layout and its cards only react to taps.
     */
    private fun reminder(root: LinearLayout, count: Int) {
        root.addView(label("НАПОМИНАНИЕ", 11, true, MUTED).apply { letterSpacing = 0.17f })
        root.addView(label("$count коротких видео подряд", 26, true, WHITE).apply { setPadding(0, dp(8), 0, dp(6)) })
        root.addView(label("Лента сама подсказывает следующий ролик. Можно сделать паузу, прочитать факт или сыграть — или просто закрыть это окно.", 14, false, MUTED))
        pausesCard(root)
        gamesCard(root)
        root.addView(button("Закрыть") { finish() }, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(12) })
    }

    private fun dashboard(root: LinearLayout) {
        root.addView(label("CyriVo", 26, true, WHITE))
        root.addView(label("Короткие видео и лента под контролем", 13, false, MUTED).apply { setPadding(0, 0, 0, dp(4)) })

        card(root, "СТАТУС").apply {
            addView(bind(label("", 15, true, WHITE)) { if (state.serviceConnected) "Сервис подсчёта подключён" else "Сервис подсчёта не подключён" })
            // The gate is read live on each render instead of from state.
            addView(bind(label("", 13, false, TEAL)) { AppState.monitoringGate().reason })
            addView(button("Настройки спецвозможностей") { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }, buttonParams())
        }

        card(root, "ПАУЗА СЧЁТЧИКА").apply {
            addView(label("Счётчик останавливается только после двух трудных задач.", 13, false, MUTED))
            // One button per supported pause length, all in a single row.
            row(this, PauseStopGate.supportedMinutes.map { minutes -> button("$minutes мин") { PauseStopGate.start(this@MainActivity, minutes) } })
            // render shows this button only while a pause runs.
            clearPause = button("Снять паузу") { AppState.clearPause(this@MainActivity) }.also { addView(it, buttonParams()) }
        }

        card(root, "СЕГОДНЯ").apply {
            addView(bind(label("", 14, false, WHITE)) {
                val s = state.snapshot
                "Reels Instagram: ${s.reelCount}\nПосты Instagram: ${s.feedPostCount}\nПосты VK: ${s.vkFeedPostCount}\nКлипы VK: ${s.vkClipCount}\nTikTok: ${s.tiktokDiagnosticCount}"
            })
            addView(bind(label("", 12, false, MUTED)) { state.lastEventSummary })
            addView(bind(label("", 17, true, WHITE).apply { setPadding(0, dp(12), 0, dp(4)) }) { "Время в ленте: ${duration(AppState.currentMonitoredMs())}" })
            addView(bind(label("", 13, false, MUTED).apply { setPadding(dp(12), dp(10), dp(12), dp(10)); background = rounded(ELEVATED, STROKE, 14) }) {
                // The fact depends on the same elapsed time as the line above; a source line is
                // added only when the fact has one.
                val fact = TimeFactDeck.forElapsedMs(AppState.currentMonitoredMs())
                "${fact.title}\n${fact.body}" + if (fact.source.isNotEmpty()) "\nИсточник: ${fact.source}" else ""
            })
            addView(bind(label("", 13, false, WHITE).apply { setPadding(0, dp(10), 0, 0) }) {
                // Session statistics are reloaded on each render, and only the last five sessions
                // are listed.
                val today = ScrollSessionRepository.today(this@MainActivity)
                "Сессий: ${today.sessions.size} · максимум ${today.maxViews} · в среднем ${today.avgViews} · самая долгая ${duration(today.longestDurationMs)}" +
                    today.sessions.takeLast(5).joinToString("") { "\n${it.startLabel} · ${it.views} видео · ${duration(it.durationMs)}" }
            })
            addView(bind(label("", 13, false, MUTED).apply { setPadding(0, dp(10), 0, 0) }) {
                // Today comes from AppState's current record and earlier days from
                // DailyStatsStore.
                val past = DailyStatsStore.recent(this@MainActivity)
                "По дням\n" + dayLine("Сегодня", AppState.currentDayRecord(this@MainActivity)) +
                    (if (past.isEmpty()) "\nПрошлых дней пока нет" else past.joinToString("") { "\n" + dayLine(it.dayKey, it) })
            })
        }

        card(root, "ДЕНЬГИ").apply {
            addView(bind(label("", 14, false, WHITE)) {
                val m = money
                val price = state.priceKopecksPerReel
                // The balance level and the views left come from the available amount, the limit
                // and the current price.
                val balance = BalanceMonitor.evaluate(m.availableKopecks, m.limitKopecks, price)
                val freeLimit = DailyFreeLimit.get(this@MainActivity)
                // A threshold of 0 or less shows reminders as off; otherwise the current count and
                // the threshold are shown.
                val reminder = InterventionEngine.evaluate(this@MainActivity, state.snapshot)
                val balanceState = when (balance.state) {
                    BalanceMonitor.State.NORMAL -> "в норме"; BalanceMonitor.State.LOW -> "мало"
                    BalanceMonitor.State.CRITICAL -> "почти пусто"; BalanceMonitor.State.EMPTY -> "пусто"
                }
                "Просмотров: ${m.views} · ${price} коп. за просмотр\nПотрачено: ${rub(m.spentKopecks)}\n" +
                    "На благотворительность: ${rub(m.charityKopecks)} · ${CharityFundModel.currentFundName(this@MainActivity)} · ${CharityFundModel.monthLabel()}\n" +
                    "CyriVo: ${rub(m.tmKopecks)}\nДоступно: ${rub(m.availableKopecks)} из ${rub(m.limitKopecks)}\n" +
                    "Баланс: $balanceState · хватит примерно на ${balance.estimatedViewsLeft} просмотров\n" +
                    "Бесплатно сегодня: ${DailyFreeLimit.freeUsed(state.snapshot, freeLimit)} из $freeLimit · платных коротких: ${DailyFreeLimit.chargedShortViews(state.snapshot, freeLimit)}\n" +
                    if (reminder.threshold > 0) "До напоминания: ${reminder.current} из ${reminder.threshold} коротких" else "Напоминания выключены"
            })
        }

        card(root, "НАСТРОЙКИ").apply {
            // Signed input, so a minus sign can be typed. ask rejects only text that toIntOrNull
            // or toLongOrNull cannot parse, so a negative number reaches the save call.
            val number = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            val time = InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME
            setting(this, { "Цена просмотра: ${state.priceKopecksPerReel} коп." }) {
                // The price pushed to sync is read back from AppState after setPrice, not taken
                // from the typed value; the free limit below follows the same pattern.
                ask("Цена просмотра, коп.", state.priceKopecksPerReel.toString(), number, { it.toIntOrNull() }) {
                    AppState.setPrice(this@MainActivity, it)
                    SyncCoordinator.pushPrice(this@MainActivity, AppState.get(this@MainActivity).priceKopecksPerReel)
                }
            }
            setting(this, { "Бесплатных коротких в день: ${DailyFreeLimit.get(this@MainActivity)}" }) {
                ask("Бесплатных коротких в день", DailyFreeLimit.get(this@MainActivity).toString(), number, { it.toIntOrNull() }) {
                    DailyFreeLimit.set(this@MainActivity, it)
                    SyncCoordinator.pushFreeLimit(this@MainActivity, DailyFreeLimit.get(this@MainActivity))
                }
            }
            setting(this, { "Лимит денег: ${rub(MoneyModel.limitKopecks(this@MainActivity))}" }) {
                // Whole rubles only: the shown value drops the kopecks and the saved one is
                // multiplied by 100. Example: a limit of 12_345 kopecks shows 123, and saving it
                // unchanged stores 12_300.
                ask("Лимит денег, ₽", (MoneyModel.limitKopecks(this@MainActivity) / 100).toString(), number, { it.toLongOrNull() }) {
                    MoneyModel.setLimitKopecks(this@MainActivity, it * 100)
                }
            }
            setting(this, { "Напоминание после ${InterventionEngine.load(this@MainActivity).shortFormThreshold} коротких подряд" }) {
                // Loaded when tapped; save writes this copy with only the threshold changed.
                val current = InterventionEngine.load(this@MainActivity)
                ask("Порог напоминания", current.shortFormThreshold.toString(), number, { it.toIntOrNull() }) {
                    InterventionEngine.save(this@MainActivity, current.copy(shortFormThreshold = it))
                }
            }
            setting(this, { "Напоминания: " + if (InterventionEngine.load(this@MainActivity).enabled) "включены" else "выключены" }) {
                val current = InterventionEngine.load(this@MainActivity)
                // Toggles at once without a dialog, then renders so the label flips.
                InterventionEngine.save(this@MainActivity, current.copy(enabled = !current.enabled)); render()
            }
            setting(this, { "Начало контроля: ${AppState.formatMinutes(state.scheduleStartMinutes)}" }) {
                // Parsed by minutes(); a refused time keeps the dialog open and shows the given
                // message.
                ask("Начало контроля, ЧЧ:ММ", AppState.formatMinutes(state.scheduleStartMinutes), time, ::minutes, "Нужно время ЧЧ:ММ") {
                    // The end time comes from state as of the last render.
                    AppState.setSchedule(this@MainActivity, it, state.scheduleEndMinutes)
                }
            }
            setting(this, { "Конец контроля: ${AppState.formatMinutes(state.scheduleEndMinutes)}" }) {
                ask("Конец контроля, ЧЧ:ММ", AppState.formatMinutes(state.scheduleEndMinutes), time, ::minutes, "Нужно время ЧЧ:ММ") {
                    AppState.setSchedule(this@MainActivity, state.scheduleStartMinutes, it)
                }
            }
            setting(this, { "Расписание: " + if (state.scheduleEnabled) "включено" else "выключено, контроль 24/7" }) {
                // No render() here, so this label changes on the next listener call or refresh
                // tick.
                AppState.setScheduleEnabled(this@MainActivity, !state.scheduleEnabled)
            }
            setting(this, { "Фонд месяца: ${CharityFundModel.currentFundName(this@MainActivity)}" }) {
                // Starts empty; any non-blank text is accepted after trimming.
                ask("Фонд месяца", "", InputType.TYPE_CLASS_TEXT, { it }) { CharityFundModel.setCurrentFundName(this@MainActivity, it) }
            }
        }

        pausesCard(root)
        gamesCard(root)

        card(root, "ИНСТРУМЕНТЫ").apply {
            addView(button("Сбросить сегодня") {
                AppState.requestReset(this@MainActivity)
                InterventionEngine.resetReminderHistory(this@MainActivity)
                Toast.makeText(this@MainActivity, "Счётчики за сегодня сброшены", Toast.LENGTH_SHORT).show()
            }, buttonParams())
            addView(button("Синхронизировать сейчас") {
                SyncCoordinator.kick(this@MainActivity, force = true)
                Toast.makeText(this@MainActivity, "Синхронизация запущена", Toast.LENGTH_SHORT).show()
            }, buttonParams())
            addView(button("Экспорт диагностики") {
                // Creates the export file and shows its whole contents in the dialog, reading it
                // on the main thread.
                val file = DiagnosticsExporter.create(this@MainActivity)
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Диагностика")
                    .setMessage("Записано в ${file.absolutePath}\n\n${file.readText()}")
                    .setPositiveButton("Готово", null)
                    .show()
            }, buttonParams())
        }
    }

    /**
     * Shared by both layouts. It has no bindings, so it behaves the same on the reminder screen.
     */
    private fun pausesCard(root: LinearLayout) = card(root, "ПАУЗЫ").apply {
        addView(button("Дыхание · 60 секунд") { PauseTools.showBreathingExercise(this@MainActivity) }, buttonParams())
        addView(button("Отдых для глаз") { PauseTools.showEyeRest(this@MainActivity) }, buttonParams())
        addView(button("Минута тишины") { PauseTools.showQuietMinute(this@MainActivity) }, buttonParams())
        addView(button("Массаж ладони") { PauseTools.showPalmMassage(this@MainActivity) }, buttonParams())
        // Hidden until the first tap; each tap replaces the text with the deck's next fact.
        val fact = label("", 13, false, WHITE).apply { setPadding(0, dp(10), 0, 0); visibility = View.GONE }
        addView(button("Факт для паузы") {
            val next = PauseFactDeck.next()
            fact.text = "${next.title}\n${next.body}" + if (next.source.isNotEmpty()) "\nИсточник: ${next.source}" else ""
            fact.visibility = View.VISIBLE
        }, buttonParams())
        addView(fact)
    }

    private fun gamesCard(root: LinearLayout) = card(root, "ИГРЫ").apply {
        // Twelve games, chunked(2) into six rows of two buttons; each button passes this activity
        // to the game's opener.
        listOf<Pair<String, (Activity) -> Unit>>(
            "Сапёр" to ArcadeGames::showMinesweeper, "Пасьянс" to ArcadeGames::showSolitaire, "Полёт" to ArcadeGames::showFlight,
            "Судоку" to MindfulGames::showSudoku, "Орбита" to MindfulGames::showPlatformer,
            "Умный счёт" to SmartMathGame::show, "Блоки" to FallingBlocksGame::show,
            "Память" to AlternativeGames::showMemoryGrid, "Пары" to AlternativeGames::showPairs, "Змейка" to AlternativeGames::showSnake,
            "Слова" to AlternativeGames::showWords, "Последовательность" to AlternativeGames::showSequence,
        ).chunked(2).forEach { pair -> row(this, pair.map { (title, open) -> button(title) { open(this@MainActivity) } }) }
    }

    private fun render() {
        // Empty bindings means the reminder layout, where nothing is redrawn.
        if (bindings.isEmpty()) return
        state = AppState.get(this)
        // money depends on the state just loaded, so it is computed after that and before the
        // lambdas run.
        money = MoneyModel.summarize(this, state.snapshot, state.priceKopecksPerReel)
        bindings.forEach { (view, text) -> view.text = text() }
        // Visible only while the pause end is later than the server-corrected current time.
        clearPause?.visibility = if (state.pausedUntilEpochMs > ServerClock.correctedNowMs()) View.VISIBLE else View.GONE
    }

    /**
     * A small input dialog. An empty value or one that parse refuses leaves the dialog open with a
     * message and keeps the old setting.
     */
    private fun <T : Any> ask(title: String, current: String, inputType: Int, parse: (String) -> T?, refusal: String = "Нужно целое число", save: (T) -> Unit) {
        val input = EditText(this).apply {
            this.inputType = inputType; setText(current); setTextColor(WHITE); textSize = 18f
            setPadding(dp(12), 0, dp(12), 0); background = rounded(ELEVATED, STROKE, 14)
        }
        val message = label("", 12, false, CORAL).apply { setPadding(0, dp(8), 0, 0) }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0)
            addView(input, LinearLayout.LayoutParams(-1, dp(50))); addView(message)
        }
        val dialog = AlertDialog.Builder(this).setTitle(title).setView(box)
            .setPositiveButton("Сохранить", null).setNegativeButton("Отмена", null).create()
        // The click listener is set in OnShowListener because getButton returns the button only
        // after show. Replacing the default handler keeps the dialog open on bad input.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The text is trimmed first; blank text skips parse and gives null.
                val value = input.text.toString().trim().takeIf { it.isNotEmpty() }?.let(parse)
                if (value == null) {
                    // Blank input gets its own message; any other refusal shows the caller's text.
                    message.text = if (input.text.isBlank()) "Пустое значение не сохранено" else refusal
                    return@setOnClickListener
                }
                // Only a parsed value is saved; the dialog then closes and the screen redraws.
                save(value); dialog.dismiss(); render()
            }
        }
        dialog.show()
    }

    /** "9", "9:30" or "09:30" as minutes of the day. */
    private fun minutes(text: String): Int? {
        // Examples: "9:30" gives 570 and "9" gives 540. "24:00" and "9:60" give null, and so does
        // "9:", because its empty minutes don't parse.
        val parts = text.split(':')
        if (parts.size > 2) return null
        val hours = parts[0].toIntOrNull() ?: return null
        val mins = if (parts.size == 2) parts[1].toIntOrNull() ?: return null else 0
        return if (hours in 0..23 && mins in 0..59) hours * 60 + mins else null
    }

    /**
     * Short videos are reels, VK clips and TikTok; posts are Instagram and VK feed posts.
     */
    private fun dayLine(name: String, d: DailyStatsStore.Day) =
        "$name: коротких ${d.reels + d.vkClips + d.tiktok} · постов ${d.feedPosts + d.vkFeedPosts} · ${duration(d.monitoredMs)}"
    /**
     * Example: 3_725_000 ms is 3725 s, shown as 1 ч 2 мин, while 65_000 ms shows 1 мин 5 с. From
     * one hour up, seconds are dropped.
     */
    private fun duration(ms: Long): String { val s = ms / 1000; return if (s >= 3600) "${s / 3600} ч ${s % 3600 / 60} мин" else "${s / 60} мин ${s % 60} с" }
    /**
     * Example: 12_345 kopecks gives 123,45 ₽.
     */
    private fun rub(kopecks: Long) = "%d,%02d ₽".format(kopecks / 100, kopecks % 100)

    /**
     * The button's own text is bound, so setting labels refresh on every render.
     */
    private fun setting(parent: LinearLayout, text: () -> String, onClick: () -> Unit) =
        parent.addView(bind(button("", onClick).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(14), 0, dp(14), 0) }, text), buttonParams())
    private fun row(parent: LinearLayout, buttons: List<View>) = parent.addView(LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        // Equal weights share the row's width, with an 8 dp gap before every button but the first.
        buttons.forEachIndexed { i, b -> addView(b, LinearLayout.LayoutParams(0, dp(46), 1f).apply { if (i > 0) marginStart = dp(8) }) }
    }, buttonParams().apply { height = -2 })
    /**
     * Returns the view so it can be added inline.
     */
    private fun bind(view: TextView, text: () -> String): TextView { bindings += view to text; return view }
    /**
     * Adds itself to root with a 12 dp top margin and returns itself, so callers fill it in apply
     * blocks.
     */
    private fun card(root: LinearLayout, title: String) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(14), dp(16), dp(16))
        background = rounded(SURFACE, STROKE, 20)
        addView(label(title, 11, true, BLUE).apply { letterSpacing = 0.15f; setPadding(0, 0, 0, dp(8)) })
        root.addView(this, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
    }
    private fun label(value: String, sp: Int, bold: Boolean, color: Int) = TextView(this).apply {
        text = value; textSize = sp.toFloat(); setTextColor(color); setLineSpacing(0f, 1.12f); if (bold) typeface = Typeface.DEFAULT_BOLD
    }
    /**
     * A TextView made clickable, with the same rounded background as the cards' inner elements.
     */
    private fun button(value: String, onClick: () -> Unit) = TextView(this).apply {
        text = value; textSize = 14f; setTextColor(WHITE); gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD
        background = rounded(ELEVATED, STROKE, 14); isClickable = true; setOnClickListener { onClick() }
    }
    /**
     * Full width and 46 dp high; row overrides the height to wrap its content.
     */
    private fun buttonParams() = LinearLayout.LayoutParams(-1, dp(46)).apply { topMargin = dp(8) }
    private fun rounded(fill: Int, stroke: Int, radiusDp: Int) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE; setColor(fill); cornerRadius = dp(radiusDp).toFloat(); setStroke(dp(1), stroke)
    }
    /**
     * Converts dp to pixels with the display density, truncated toward zero.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
