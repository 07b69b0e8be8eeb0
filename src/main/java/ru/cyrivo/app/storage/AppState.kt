/*
 * Keeps one in-memory UiState for the app, mirrors every change into SharedPreferences and pushes
 * it to registered listeners. Each mutator copies the current state and hands it to update, which
 * swaps the field, marks the store loaded, persists it and notifies listeners, in that order. load
 * restores from preferences; when the stored day is not today, it archives that day's counters
 * into DailyStatsStore and starts fresh. ensureCurrentDay does the same rollover while the app
 * runs. monitoringGate turns the pause and schedule fields into an on/off decision, and
 * setMonitoredForeground with currentMonitoredMs tracks foreground time for the day.
 */
package ru.cyrivo.app.storage

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArraySet
import ru.cyrivo.app.core.DetectorSnapshot

object AppState {
    /**
     * Schedule bounds are minutes from midnight. A pausedUntilEpochMs of 0 means no pause, and a
     * monitoredActiveSinceMs of 0 means no foreground interval is open.
     */
    data class UiState(
        val serviceConnected: Boolean = false,
        val snapshot: DetectorSnapshot = DetectorSnapshot(),
        val priceKopecksPerReel: Int = 10,
        val lastEventSummary: String = "Событий пока нет",
        val resetGeneration: Int = 0,

        val scheduleEnabled: Boolean = true,
        val scheduleStartMinutes: Int = 9 * 60,
        val scheduleEndMinutes: Int = 21 * 60,
        val pausedUntilEpochMs: Long = 0L,
        val pauseReason: String = "",
        val dayKey: String = todayKey(),
        val monitoredAccumulatedMs: Long = 0L,
        val monitoredActiveSinceMs: Long = 0L
    )

    data class MonitoringGate(val active: Boolean, val reason: String)
    /**
     * The state is replaced whole, never changed in place, and readers copy it into a local value
     * so one call sees a single consistent state.
     */
    @Volatile private var state = UiState()
    @Volatile private var loaded = false
    private val listeners = CopyOnWriteArraySet<(UiState) -> Unit>()
    /**
     * Loads lazily, and only when a context is given; without one, it returns whatever is in
     * memory, which is the defaults before the first load.
     */
    fun get(context: Context? = null): UiState { if (context != null && !loaded) load(context); return state }
    /**
     * The new listener is called at once with the current state, so it need not wait for the next
     * change.
     */
    fun subscribe(listener: (UiState) -> Unit) { listeners += listener; listener(state) }
    fun unsubscribe(listener: (UiState) -> Unit) { listeners -= listener }
    fun setServiceConnected(context: Context, connected: Boolean) { update(context, state.copy(serviceConnected = connected)) }
    /**
     * The price is clamped to 1..100000 kopecks, so zero or a negative input becomes 1.
     */
    fun setPrice(context: Context, kopecks: Int) { update(context, state.copy(priceKopecksPerReel = kopecks.coerceIn(1, 100_000))) }
    /**
     * Setting bounds also switches the schedule on. Both bounds are normalized, so -60 is stored
     * as 1380 (23:00) and 1500 as 60 (01:00).
     */
    fun setSchedule(context: Context, startMinutes: Int, endMinutes: Int) {
        update(context, state.copy(
            scheduleEnabled = true,
            scheduleStartMinutes = normalizeMinutes(startMinutes),
            scheduleEndMinutes = normalizeMinutes(endMinutes)
        ))
    }
    fun setScheduleEnabled(context: Context, enabled: Boolean) { update(context, state.copy(scheduleEnabled = enabled)) }
    fun pauseFor(context: Context, minutes: Int, reason: String) {
        // The length is clamped from 1 minute to 14 days (20160 minutes). The deadline uses the
        // same corrected clock that monitoringGate uses by default.
        val until = ServerClock.correctedNowMs() + minutes.coerceIn(1, 14 * 24 * 60) * 60_000L
        // Any open foreground interval is closed first, so paused time is not counted as
        // monitored.
        setMonitoredForeground(context, false)
        update(context, state.copy(pausedUntilEpochMs = until, pauseReason = reason))
    }
    fun clearPause(context: Context) { update(context, state.copy(pausedUntilEpochMs = 0L, pauseReason = "")) }
    /**
     * The pause is checked before the schedule, so a pause overrides even a disabled schedule. The
     * result carries the on/off flag and a label for display, with the pause end shown as local
     * HH:mm.
     */
    fun monitoringGate(nowMs: Long = ServerClock.correctedNowMs()): MonitoringGate {
        val s = state
        if (s.pausedUntilEpochMs > nowMs) {
            val time = LocalDateTime.ofInstant(Instant.ofEpochMilli(s.pausedUntilEpochMs), ZoneId.systemDefault()).toLocalTime()
                .format(DateTimeFormatter.ofPattern("HH:mm"))
            val reason = s.pauseReason.ifBlank { "Пауза" }
            return MonitoringGate(false, "ПАУЗА · $reason · до $time")
        }
        if (!s.scheduleEnabled) return MonitoringGate(true, "КОНТРОЛЬ 24/7")
        val now = LocalDateTime.ofInstant(Instant.ofEpochMilli(nowMs), ZoneId.systemDefault()).toLocalTime()
        val nowMinutes = now.hour * 60 + now.minute
        val start = s.scheduleStartMinutes
        val end = s.scheduleEndMinutes
        // Equal bounds mean the whole day; start > end means the window wraps past midnight.
        val inside = when {
            start == end -> true
            // The end is exclusive: for 09:00–21:00, the time 21:00 (1260) is already outside.
            start < end -> nowMinutes in start until end
            // Wrapped window example: start 1320 (22:00) and end 360 (06:00) give inside at 23:30
            // (1410 >= start) and at 05:00 (300 < end), but outside at 12:00.
            nowMinutes >= start || nowMinutes < end -> true
            else -> false
        }
        return if (inside) MonitoringGate(true, "КОНТРОЛЬ АКТИВЕН · ${formatMinutes(start)}–${formatMinutes(end)}")
        else MonitoringGate(false, "ВНЕ РАСПИСАНИЯ · ${formatMinutes(start)}–${formatMinutes(end)}")
    }

    /**
     * Opening only when no interval is open keeps the first start time across repeated true calls.
     * Closing adds the elapsed time, clamped at 0 if the clock went back. Since 1000 and now 61000
     * adds 60000 ms.
     */
    fun setMonitoredForeground(context: Context, active: Boolean, nowMs: Long = System.currentTimeMillis()) {
        if (!loaded) { load(context) }
        val s = state
        if (active) { if (s.monitoredActiveSinceMs == 0L) update(context, s.copy(monitoredActiveSinceMs = nowMs)) }
        else if (s.monitoredActiveSinceMs > 0L) {
            val delta = (nowMs - s.monitoredActiveSinceMs).coerceAtLeast(0L)
            update(context, s.copy(monitoredAccumulatedMs = s.monitoredAccumulatedMs + delta, monitoredActiveSinceMs = 0L))
        }
    }

    /**
     * Counts the open interval up to nowMs without closing it or saving anything.
     */
    fun currentMonitoredMs(nowMs: Long = System.currentTimeMillis()): Long {
        val s = state
        return s.monitoredAccumulatedMs + if (s.monitoredActiveSinceMs > 0L) (nowMs - s.monitoredActiveSinceMs).coerceAtLeast(0L) else 0L
    }
    fun setSnapshot(context: Context, snapshot: DetectorSnapshot, summary: String) { update(context, state.copy(snapshot = snapshot, lastEventSummary = summary)) }
    fun setLastSummary(context: Context, summary: String) { update(context, state.copy(lastEventSummary = summary)) }
    /**
     * Clears the detector counters and bumps resetGeneration, but keeps the accumulated monitored
     * time, as the summary text says.
     */
    fun requestReset(context: Context) {
        update(context, state.copy(snapshot = DetectorSnapshot(), lastEventSummary = "Тест сброшен. Дневное время не сбрасывается.", resetGeneration = state.resetGeneration + 1, dayKey = todayKey()))
    }
    fun ensureCurrentDay(context: Context) {
        if (!loaded) load(context)
        val today = todayKey()
        if (state.dayKey == today) return
        val old = state
        // Includes any still-open interval, so time up to now is credited to the old day before
        // the counters are cleared.
        val oldTime = currentMonitoredMs()
        DailyStatsStore.upsert(context, DailyStatsStore.Day(old.dayKey, old.snapshot.reelCount, old.snapshot.feedPostCount, old.snapshot.vkFeedPostCount, old.snapshot.vkClipCount, old.snapshot.tiktokDiagnosticCount, oldTime))
        update(context, old.copy(
            snapshot = DetectorSnapshot(),
            lastEventSummary = "Новый день: дневной счётчик автоматически обнулён.",
            resetGeneration = old.resetGeneration + 1,
            dayKey = today,
            monitoredAccumulatedMs = 0L,
            monitoredActiveSinceMs = 0L
        ))
    }
    /**
     * Builds a record for today from live state, including the open interval, without writing it
     * to DailyStatsStore.
     */
    fun currentDayRecord(context: Context): DailyStatsStore.Day = get(context).let { DailyStatsStore.Day(it.dayKey, it.snapshot.reelCount, it.snapshot.feedPostCount, it.snapshot.vkFeedPostCount, it.snapshot.vkClipCount, it.snapshot.tiktokDiagnosticCount, currentMonitoredMs()) }

    /**
     * The state is assigned before listeners run, so a listener that calls get sees the new value.
     */
    private fun update(context: Context, newState: UiState) { state = newState; loaded = true; persist(context, newState); listeners.forEach { it(newState) } }
    private fun prefs(context: Context) = context.getSharedPreferences("cyrivo_state", Context.MODE_PRIVATE)
    /**
     * Writes every field on each update; apply makes the disk write asynchronous.
     */
    private fun persist(context: Context, s: UiState) { prefs(context).edit()
        .putInt("reelCount", s.snapshot.reelCount)
        .putInt("feedPostCount", s.snapshot.feedPostCount)
        .putInt("vkFeedPostCount", s.snapshot.vkFeedPostCount)
        .putInt("vkClipCount", s.snapshot.vkClipCount)
        .putInt("tiktokDiagnosticCount", s.snapshot.tiktokDiagnosticCount)
        .putInt("raw", s.snapshot.rawScrollEvents)
        .putInt("candidates", s.snapshot.candidateTransitions)
        .putInt("accepted", s.snapshot.acceptedTransitions)
        .putInt("rejected", s.snapshot.rejectedEvents)
        .putBoolean("feedActive", s.snapshot.feedActive)
        .putInt("forwardSign", s.snapshot.forwardSign)
        .putString("lastDecision", s.snapshot.lastDecision)
        .putString("lastPackage", s.snapshot.lastPackage)
        .putInt("price", s.priceKopecksPerReel)
        .putString("lastSummary", s.lastEventSummary)
        .putInt("resetGeneration", s.resetGeneration)
        .putBoolean("scheduleEnabled", s.scheduleEnabled)
        .putInt("scheduleStart", s.scheduleStartMinutes)
        .putInt("scheduleEnd", s.scheduleEndMinutes)
        .putLong("pausedUntil", s.pausedUntilEpochMs)
        .putString("pauseReason", s.pauseReason)
        .putString("dayKey", s.dayKey)
        .putLong("monitoredAccumulatedMs", s.monitoredAccumulatedMs)
        .putLong("monitoredActiveSinceMs", s.monitoredActiveSinceMs)
        .apply() }
    fun load(context: Context) { val prefs = prefs(context)
        // A missing dayKey defaults to today, so a first launch counts as the same day and nothing
        // is archived.
        val savedDay = prefs.getString("dayKey", todayKey()) ?: todayKey()
        val sameDay = savedDay == todayKey()
        // On a new day, the archived record uses only the stored accumulated time. Any interval
        // left open in preferences is dropped here, since monitoredActiveSinceMs is reset to 0
        // below.
        if (!sameDay) DailyStatsStore.upsert(context, DailyStatsStore.Day(savedDay, prefs.getInt("reelCount", 0), prefs.getInt("feedPostCount", 0), prefs.getInt("vkFeedPostCount", 0), prefs.getInt("vkClipCount", 0), prefs.getInt("tiktokDiagnosticCount", 0), prefs.getLong("monitoredAccumulatedMs", 0L)))
        val loadedSnapshot = if (sameDay) DetectorSnapshot(prefs.getInt("reelCount", 0), prefs.getInt("feedPostCount", 0), prefs.getInt("vkFeedPostCount", 0), prefs.getInt("vkClipCount", 0), prefs.getInt("tiktokDiagnosticCount", 0), prefs.getInt("raw", 0), prefs.getInt("candidates", 0), prefs.getInt("accepted", 0), prefs.getInt("rejected", 0), prefs.getBoolean("feedActive", false), prefs.getInt("forwardSign", 0), prefs.getString("lastDecision", "WAITING") ?: "WAITING", prefs.getString("lastPackage", "") ?: "") else DetectorSnapshot()
        // Price, schedule and pause survive a day change, while counters, summary and monitored
        // time reset. resetGeneration grows by one when the day changed.
        state = state.copy(snapshot = loadedSnapshot, priceKopecksPerReel = prefs.getInt("price", 10), lastEventSummary = if (sameDay) prefs.getString("lastSummary", "Событий пока нет") ?: "Событий пока нет" else "Новый день: дневной счётчик автоматически обнулён.", resetGeneration = prefs.getInt("resetGeneration", 0) + if (!sameDay) 1 else 0, scheduleEnabled = prefs.getBoolean("scheduleEnabled", true), scheduleStartMinutes = prefs.getInt("scheduleStart", 9 * 60), scheduleEndMinutes = prefs.getInt("scheduleEnd", 21 * 60), pausedUntilEpochMs = prefs.getLong("pausedUntil", 0L), pauseReason = prefs.getString("pauseReason", "") ?: "", dayKey = todayKey(), monitoredAccumulatedMs = if (sameDay) prefs.getLong("monitoredAccumulatedMs", 0L) else 0L, monitoredActiveSinceMs = 0L)
        // Persisting right after loading stores today's dayKey, so the rollover is not archived a
        // second time on the next load.
        loaded = true; persist(context, state) }
    /**
     * Kotlin's % keeps the sign of the dividend, hence the double modulo: -30 % 1440 = -30, +1440
     * = 1410, and 1410 % 1440 = 1410.
     */
    private fun normalizeMinutes(minutes: Int): Int { val day = 24 * 60; return ((minutes % day) + day) % day }
    /**
     * For example, 1410 formats as "23:30"; out-of-range input is normalized first.
     */
    fun formatMinutes(minutes: Int): String { val n = normalizeMinutes(minutes); return "%02d:%02d".format(n / 60, n % 60) }
    /**
     * ISO local date in the device's default zone, unlike the corrected clock used for pauses.
     */
    private fun todayKey(): String = LocalDate.now().toString()
}
