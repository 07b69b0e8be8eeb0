/*
 * Uploads locally queued events to the backend and writes the server's replies into local metadata
 * and settings. kick limits how often runs start and allows one at a time. On one background
 * thread, each run authenticates, sends a few batches through SyncQueue and SyncTransport,
 * refreshes the balance and schedules a forced retry. pushSettings uses the same single-thread
 * executor, so settings pushes and sync runs never execute at the same time. Server values are
 * stored as string meta keys and copied into DailyFreeLimit and AppState only when they differ.
 */
package ru.cyrivo.app.sync

import android.content.Context

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import ru.cyrivo.app.data.TmLocalDatabase
import ru.cyrivo.app.product.DailyFreeLimit
import ru.cyrivo.app.storage.AppState
import ru.cyrivo.app.storage.ServerClock

object SyncCoordinator {
    private const val PREFS = "tm_sync_v057"
    private const val KEY_LAST_KICK_MS = "last_kick_ms"
    /**
     * Minimum gap between unforced kicks, measured against the timestamp saved in PREFS, so the
     * gap also holds across process restarts.
     */
    private const val MIN_INTERVAL_MS = 30_000L
    /**
     * With SyncQueue's default of 50 events, one run sends at most 200 events, and anything left
     * waits for a later kick.
     */
    private const val MAX_BATCHES_PER_KICK = 4
    private const val STALE_IN_FLIGHT_MS = 5 * 60_000L

    private val executor = Executors.newSingleThreadExecutor()
    private val retryScheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * Set by compareAndSet in kick and cleared in the run's finally block, so at most one run is
     * queued or executing at a time.
     */
    private val running = AtomicBoolean(false)
    @Volatile private var scheduledRetry: ScheduledFuture<*>? = null
    private val retryLock = Any()

    fun kick(context: Context, force: Boolean = false) {
        if (!BackendContract.NETWORK_SYNC_ENABLED) return
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = prefs.getLong(KEY_LAST_KICK_MS, 0L)
        // Unforced calls inside the window return silently: with last at 100_000 and now at
        // 120_000, the gap of 20_000 is under 30_000. force skips only this check, not the running
        // check.
        if (!force && now - last < MIN_INTERVAL_MS) return
        if (!running.compareAndSet(false, true)) return
        // The timestamp is saved only after the flag is won, so calls dropped by the flag do not
        // push the window forward.
        prefs.edit().putLong(KEY_LAST_KICK_MS, now).apply()
        executor.execute {
            try {
                val db = TmLocalDatabase.get(app)
                try {
                    val identity = AuthManager.ensureAuthenticated(app)
                    db.putMeta("auth_state", if (identity != null) "authenticated" else "anonymous")
                    db.putMeta("last_auth_error", "")
                } catch (t: Throwable) {
                    db.putMeta("auth_state", "error")
                    db.putMeta("last_auth_error", (t.message ?: t.javaClass.simpleName).take(240))
                    // An auth failure stores its message, capped at 240 characters, and ends the
                    // run before any batch is sent; the finally block still clears running.
                    return@execute
                }
                if (force) db.makeRetriesDueNow()
                // In-flight marks older than five minutes before this run are passed to
                // resetStaleInFlight.
                db.resetStaleInFlight(System.currentTimeMillis() - STALE_IN_FLIGHT_MS)

                val queue = SyncQueue(app)
                val transport = SyncTransport(app)
                var batchesSent = 0
                while (batchesSent < MAX_BATCHES_PER_KICK) {
                    val batch = queue.prepareBatch() ?: break
                    // Events are marked in flight before the network call; if the run stops before
                    // acknowledge or retry, they keep that mark until the stale cutoff.
                    queue.markSending(batch)
                    try {
                        val result = transport.send(batch)
                        queue.acknowledge(batch, result.ackId)
                        val localNow = System.currentTimeMillis()
                        // The offset is server time minus local time: 1_000_500 against 1_000_000
                        // gives 500. A server time of zero or less leaves the stored clock values
                        // untouched.
                        if (result.serverTimeMs > 0L) {
                            db.putMeta("last_server_time_ms", result.serverTimeMs.toString())
                            db.putMeta("server_clock_offset_ms", (result.serverTimeMs - localNow).toString())
                            ServerClock.updateOffset(app, result.serverTimeMs, localNow)
                        }
                        // Optional reply fields overwrite meta only when present, so a reply
                        // without them keeps the last known values.
                        result.balanceKopecks?.let { db.putMeta("server_balance_kopecks", it.toString()) }
                        result.refundableKopecks?.let { db.putMeta("server_refundable_kopecks", it.toString()) }
                        result.freeDailyLimit?.let { applyFreeLimit(app, db, it) }
                        result.pricePerShortViewKopecks?.let { applyPrice(app, db, it) }
                        result.shortViews?.let { db.putMeta("server_short_views_today", it.toString()) }
                        result.paidViews?.let { db.putMeta("server_paid_views_today", it.toString()) }
                        result.unfundedViews?.let { db.putMeta("server_unfunded_views_today", it.toString()) }
                        db.putMeta("last_sync_at_ms", localNow.toString())
                        batchesSent++
                    } catch (t: Throwable) {
                        // A failed batch goes back for retry with its error, and the loop stops,
                        // so no later batch is tried in this run.
                        queue.retry(batch, t.message ?: t.javaClass.simpleName)
                        break
                    }
                }
                // The balance refresh runs whether or not the batch loop failed, and it records
                // its error under its own key.
                runCatching { transport.getBalance() }.onSuccess { balance ->
                    db.putMeta("server_balance_kopecks", balance.balanceKopecks.toString())
                    db.putMeta("server_refundable_kopecks", balance.refundableKopecks.toString())
                    db.putMeta("server_consumed_kopecks", balance.consumedKopecks.toString())
                    applyFreeLimit(app, db, balance.freeDailyLimit)
                    applyPrice(app, db, balance.pricePerShortViewKopecks)
                    db.putMeta("free_limit_next_change_at_ms", balance.freeLimitNextChangeAtMs.toString())
                    db.putMeta("price_next_change_at_ms", balance.priceNextChangeAtMs.toString())
                    db.putMeta("free_limit_can_change", balance.freeLimitCanChange.toString())
                    db.putMeta("price_can_change", balance.priceCanChange.toString())
                    db.putMeta("money_sandbox_enabled", balance.moneySandbox.toString())
                    db.putMeta("last_server_refresh_error", "")
                    db.putMeta("last_sync_at_ms", System.currentTimeMillis().toString())
                }.onFailure { t ->
                    db.putMeta("last_server_refresh_error", (t.message ?: t.javaClass.simpleName).take(240))
                }
                scheduleNextRetry(app, db.nextRetryAtMs())
            } finally {
                running.set(false)
            }
        }
    }

    private fun applyFreeLimit(app: Context, db: TmLocalDatabase, value: Int) {
        db.putMeta("server_free_daily_limit", value.toString())
        // Stores the server value every time, but writes DailyFreeLimit only when the local value
        // differs.
        if (DailyFreeLimit.get(app) != value) DailyFreeLimit.set(app, value)
    }

    private fun applyPrice(app: Context, db: TmLocalDatabase, value: Int) {
        db.putMeta("server_price_per_short_view_kopecks", value.toString())
        if (AppState.get(app).priceKopecksPerReel != value) AppState.setPrice(app, value)
    }

    /**
     * Any earlier scheduled retry is cancelled first, and a null time leaves nothing scheduled.
     * The delay has a floor of 250 ms, so a time already past, such as dueAt 5_000 at now 9_000,
     * fires after 250 ms. The scheduled kick is forced, so it skips the 30 s window.
     */
    private fun scheduleNextRetry(context: Context, nextRetryAtMs: Long?) {
        synchronized(retryLock) {
            scheduledRetry?.cancel(false)
            scheduledRetry = null
            val dueAt = nextRetryAtMs ?: return
            val delay = (dueAt - System.currentTimeMillis()).coerceAtLeast(250L)
            scheduledRetry = retryScheduler.schedule({
                kick(context.applicationContext, force = true)
            }, delay, TimeUnit.MILLISECONDS)
        }
    }

    fun pushFreeLimit(context: Context, value: Int) {
        pushSettings(context, freeDailyLimit = value)
    }

    fun pushPrice(context: Context, value: Int) {
        pushSettings(context, pricePerShortViewKopecks = value)
    }

    fun pushSettings(
        context: Context,
        freeDailyLimit: Int? = null,
        pricePerShortViewKopecks: Int? = null,
    ) {
        if (!BackendContract.NETWORK_SYNC_ENABLED) return
        val app = context.applicationContext
        // Runs on the same executor as kick runs, but it does not touch running or the saved kick
        // timestamp.
        executor.execute {
            val db = TmLocalDatabase.get(app)
            runCatching {
                // Without an identity the push ends quietly and leaves last_settings_sync_error
                // unchanged.
                if (AuthManager.ensureAuthenticated(app) == null) return@runCatching
                val confirmed = SyncTransport(app).putSettings(
                    freeDailyLimit = freeDailyLimit,
                    pricePerShortViewKopecks = pricePerShortViewKopecks
                )
                // The values applied here are the ones the server returned, not the ones that were
                // requested.
                applyFreeLimit(app, db, confirmed.freeDailyLimit)
                applyPrice(app, db, confirmed.pricePerShortViewKopecks)
                AppState.setPrice(app, confirmed.pricePerShortViewKopecks)
                db.putMeta("free_limit_next_change_at_ms", confirmed.freeLimitNextChangeAtMs.toString())
                db.putMeta("price_next_change_at_ms", confirmed.priceNextChangeAtMs.toString())
                db.putMeta("free_limit_can_change", confirmed.freeLimitCanChange.toString())
                db.putMeta("price_can_change", confirmed.priceCanChange.toString())
                db.putMeta("last_settings_sync_error", "")
                db.putMeta("last_sync_at_ms", System.currentTimeMillis().toString())
            }.onFailure { t ->
                db.putMeta("last_settings_sync_error", (t.message ?: t.javaClass.simpleName).take(360))
            }
        }
    }
}
