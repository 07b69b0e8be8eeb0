/*
 * Drives SyncCoordinator against a local backend process started by BackendStub and checks what
 * ends up in the database's meta keys, in AppState and in ServerClock. Each test resets the app
 * singletons and then makes sure the backend answers. Views are queued through
 * DetectorEventBridge, and a forced kick is followed by TestSupport.drainSync, so assertions read
 * settled state rather than racing the executor. The stub keeps its state file across a stop and
 * restart, so the account signed in earlier is still known after a restart.
 */
package ru.cyrivo.app.sync

import android.content.Context
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.cyrivo.app.BackendStub
import ru.cyrivo.app.TestSupport
import ru.cyrivo.app.core.DetectorSnapshot
import ru.cyrivo.app.data.DetectorEventBridge
import ru.cyrivo.app.data.DiagnosticsExporter
import ru.cyrivo.app.data.SyncState
import ru.cyrivo.app.data.TmLocalDatabase
import ru.cyrivo.app.product.DailyFreeLimit
import ru.cyrivo.app.product.MoneyModel
import ru.cyrivo.app.storage.AppState
import ru.cyrivo.app.storage.ServerClock

/** Sync, settings and payments against the backend stand-in (stubs/backend.py). */
@RunWith(RobolectricTestRunner::class)
class SyncCoordinatorTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, not a stored value, because property initializers run before setUp; a stored
     * database would be the one resetApp then closes.
     */
    private val db get() = TmLocalDatabase.get(ctx)
    /**
     * Local date string used as the day key for every queued view.
     */
    private val today = LocalDate.now().toString()

    @Before
    fun setUp() {
        // Reset comes first so queued sync work from the previous test finishes before its
        // database is closed.
        TestSupport.resetApp()
        BackendStub.ensureRunning()
    }

    /** Queues the detector's counts as the service does: baseline first, then the larger snapshot. */
    private fun queueViews(snapshot: DetectorSnapshot) {
        // A zero baseline makes the captured deltas equal the snapshot's counts: 25 reels and 5
        // clips give 30 views, stored as the two events the first test counts.
        DetectorEventBridge.initialize(ctx, today, DetectorSnapshot())
        DetectorEventBridge.captureAcceptedCounterDeltas(ctx, today, snapshot)
    }

    private fun sync() {
        // The backoff test relies on this forced kick running while a retry is already scheduled.
        SyncCoordinator.kick(ctx, force = true)
        // kick only queues the work; this blocks until the executor has run it.
        TestSupport.drainSync()
    }

    private fun meta(key: String) = db.getMeta(key)
    private fun price() = AppState.get(ctx).priceKopecksPerReel

    @Test
    fun kickSignsInSendsQueuedViewsAndTakesBalanceTariffAndClockFromTheServer() {
        // Local values the server must overwrite.
        DailyFreeLimit.set(ctx, 7)
        AppState.setPrice(ctx, 3)
        // A huge offset, so the later offset check fails if the local value survives the sync.
        ServerClock.updateOffset(ctx, 1_000_000_000L, 0L)
        queueViews(DetectorSnapshot(reelCount = 25, vkClipCount = 5))
        val before = System.currentTimeMillis()
        sync()

        val d = db.diagnosticsSnapshot()
        // One event per nonzero counter, both acknowledged, none left pending or retrying.
        assertEquals(listOf(2, 2, 0, 0), listOf(d.totalEvents, d.acked, d.pending, d.retry))
        assertNotNull("account attached", d.accountId)
        assertEquals("authenticated", meta("auth_state"))
        // 30 short views, 20 free on the server's tariff, 10 charged at 10 kopecks from 50 000.
        val keys = listOf(
            "server_initial_balance_kopecks", "server_balance_kopecks", "server_consumed_kopecks",
            "server_short_views_today", "server_paid_views_today", "server_unfunded_views_today",
            "server_free_daily_limit", "server_price_per_short_view_kopecks", "money_sandbox_enabled",
        )
        // Unfunded views are 0 because the remaining balance covers the 10 charged views.
        assertEquals(listOf("50000", "49900", "100", "30", "10", "0", "20", "10", "true"), keys.map(::meta))
        // The server's 20 free views and 10-kopeck price replace the local 7 and 3.
        assertEquals(20, DailyFreeLimit.get(ctx))
        assertEquals(10, price())
        // The stub runs on this machine, so its time must fall inside the window around the sync.
        assertTrue(meta("last_server_time_ms")!!.toLong() in before..System.currentTimeMillis())
        // With 0 as the local time, the corrected time is the cached offset alone, which must
        // equal the stored value.
        assertEquals(meta("server_clock_offset_ms")!!.toLong(), ServerClock.correctedNowMs(0L))

        // Sandbox money comes from the server balance, not from the (empty) local snapshot.
        val money = MoneyModel.summarize(ctx, DetectorSnapshot(), 10)
        // The 100 spent kopecks split 60 to charity and 40 to the app. Available and limit are the
        // server's current and initial balances.
        assertEquals(
            listOf(100L, 60L, 40L, 49_900L, 50_000L),
            listOf(money.spentKopecks, money.charityKopecks, money.tmKopecks, money.availableKopecks, money.limitKopecks),
        )

        // Each expected key=value line must appear verbatim in the exported report.
        val lines = DiagnosticsExporter.create(ctx).readLines()
        listOf(
            "auth_state=authenticated", "server_balance_kopecks=49900", "server_free_daily_limit=20",
            "server_price_per_short_view_kopecks=10", "events_total=2", "events_acked=2", "events_retry=0",
        ).forEach { assertTrue(it, it in lines) }
    }

    /**
     * Checks the single event left after a failed sync. Its retry time must lie between the
     * failure's start plus the delay and now plus the delay, which bounds the backoff without
     * knowing the exact failure moment.
     */
    private fun assertRetry(attempts: Int, delayMs: Long, from: Long) {
        val event = db.pendingBatch(200, Long.MAX_VALUE).single()
        assertEquals(SyncState.RETRY, event.syncState)
        assertEquals(attempts, event.attempts)
        assertTrue(db.diagnosticsSnapshot().lastError!!.contains("refused", ignoreCase = true))
        assertTrue(db.nextRetryAtMs()!! in from + delayMs..System.currentTimeMillis() + delayMs)
    }

    @Test
    fun stoppedBackendLeavesEventsForRetryWithBackoffAndARestartSendsThem() {
        sync() // signs in while the backend is up
        queueViews(DetectorSnapshot(reelCount = 3))
        // Stopping only works on a process this JVM launched. The next assertion catches another
        // server still holding the port.
        BackendStub.stop()
        assertFalse("the stub must be one this JVM started", BackendStub.isUp())

        var from = System.currentTimeMillis()
        sync()
        // First failure waits 5 000 ms and the second 10 000 ms, so the delay doubles per attempt.
        assertRetry(attempts = 1, delayMs = 5_000L, from = from)
        assertTrue(meta("last_server_refresh_error")!!.isNotEmpty())
        from = System.currentTimeMillis()
        sync()
        assertRetry(attempts = 2, delayMs = 10_000L, from = from)

        // The restarted stub keeps the account and token in its state file.
        BackendStub.ensureRunning()
        // With the backend back, the single three-reel event is acknowledged, the retry schedule
        // clears and the refresh error resets to empty.
        sync()
        val d = db.diagnosticsSnapshot()
        assertEquals(listOf(1, 0), listOf(d.acked, d.retry))
        assertNull(db.nextRetryAtMs())
        assertEquals("3", meta("server_short_views_today"))
        assertEquals("", meta("last_server_refresh_error"))
    }

    @Test
    fun pushedSettingsLandWhenConfirmedAndARefusedValueChangesNothing() {
        // Both pushes run on the sync executor, so one drain covers them.
        SyncCoordinator.pushFreeLimit(ctx, 35)
        SyncCoordinator.pushPrice(ctx, 25)
        TestSupport.drainSync()
        assertEquals(35, DailyFreeLimit.get(ctx))
        assertEquals(25, price())
        val keys = listOf("server_free_daily_limit", "server_price_per_short_view_kopecks", "last_settings_sync_error")
        assertEquals(listOf("35", "25", ""), keys.map(::meta))

        // 501 is refused with HTTP 400. The stored tariff and the local limit keep the last
        // confirmed 35.
        SyncCoordinator.pushFreeLimit(ctx, 501)
        TestSupport.drainSync()
        assertTrue(meta("last_settings_sync_error")!!.startsWith("HTTP 400"))
        assertEquals(listOf("35", "25"), keys.take(2).map(::meta))
        assertEquals(35, DailyFreeLimit.get(ctx))

        // A later sync reads the confirmed tariff back instead of undoing it.
        sync()
        assertEquals(35, DailyFreeLimit.get(ctx))
        assertEquals(25, price())
    }

    @Test
    fun paymentOrderIsCreatedAndStaysPendingWithTheBalanceUntouched() {
        sync()
        val transport = SyncTransport(ctx)
        // Creating an order is synchronous. It reports pending with the requested 10 000 kopecks
        // while the balance stays 50 000.
        val order = transport.createPayment(10_000, idempotencyKey = "pay-1")
        assertEquals(listOf("pending", 10_000, 50_000L), listOf(order.status, order.amountKopecks, order.balanceKopecks))
        // A status lookup must return an order equal to the one createPayment returned.
        assertEquals(order, transport.getPaymentStatus(order.orderId))
        sync()
        // A sync after the order still reads an untouched balance.
        assertEquals("50000", meta("server_balance_kopecks"))
    }

    @Test
    fun withoutAValidTokenTheAppSendsNothingChargeableAndSignsInAgainOnceTheTokenIsGone() {
        // Before any sign-in there is no token, so the balance call throws instead of sending.
        assertThrows(IllegalStateException::class.java) { SyncTransport(ctx).getBalance() }

        sync() // signs in, so the stub knows the install
        // The server rejects this token with 401: the views go to retry, and the server balance
        // shows nothing charged.
        db.putMeta("access_token", "revoked")
        queueViews(DetectorSnapshot(reelCount = 30))
        sync()
        val event = db.pendingBatch(200, Long.MAX_VALUE).single()
        assertEquals(SyncState.RETRY, event.syncState)
        assertTrue(db.diagnosticsSnapshot().lastError!!.startsWith("HTTP 401"))
        assertTrue(meta("last_server_refresh_error")!!.startsWith("HTTP 401"))
        assertEquals("50000", meta("server_balance_kopecks")) // nothing charged
        assertNotNull(db.nextRetryAtMs())

        // An empty token counts as absent. The next sync signs in again and sends the 30 views: 20
        // free, 10 at 10 kopecks, 50 000 − 100 = 49 900.
        db.putMeta("access_token", "")
        sync()
        assertEquals(1, db.diagnosticsSnapshot().acked)
        assertNull(db.nextRetryAtMs())
        assertEquals("49900", meta("server_balance_kopecks"))
    }
}
