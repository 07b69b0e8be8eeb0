package ru.cyrivo.app

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import ru.cyrivo.app.data.TmLocalDatabase
import ru.cyrivo.app.storage.AppState
import ru.cyrivo.app.storage.ServerClock
import ru.cyrivo.app.sync.SyncCoordinator

/**
 * The app keeps its state in singletons that live as long as Robolectric's sandbox, so each test
 * starts from a fresh install: sync work drained, database closed, in-memory state cleared.
 */
object TestSupport {
    /**
     * Reads private static fields; callers pass null as the receiver.
     */
    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Sync work is drained first, so a queued task can't write to the database or state after they
     * are reset.
     */
    fun resetApp() {
        drainSync()
        (field(SyncCoordinator::class.java, "scheduledRetry").get(null) as ScheduledFuture<*>?)?.cancel(false)
        (field(SyncCoordinator::class.java, "running").get(null) as AtomicBoolean).set(false)
        (field(TmLocalDatabase::class.java, "instance").get(null) as TmLocalDatabase?)?.close()
        // With the instance cleared, the next get() opens the database afresh.
        field(TmLocalDatabase::class.java, "instance").set(null, null)
        field(AppState::class.java, "state").set(null, AppState.UiState())
        // With loaded false, the next read reloads state from storage instead of keeping the
        // cleared copy.
        field(AppState::class.java, "loaded").setBoolean(null, false)
        (field(AppState::class.java, "listeners").get(null) as MutableCollection<*>).clear()
        (field(ServerClock::class.java, "cachedOffsetMs").get(null) as AtomicLong).set(0L)
    }

    /** Waits until every sync or settings task queued so far has finished. */
    fun drainSync() {
        val executor = field(SyncCoordinator::class.java, "executor").get(null) as ExecutorService
        // Bounded wait: a stuck task fails the test with TimeoutException after 30 s instead of
        // hanging it.
        executor.submit {}.get(30, TimeUnit.SECONDS)
    }
}

/**
 * The backend stand-in (stubs/backend.py) on the loopback address given by tm.api.base.url.
 */
object BackendStub {
    private var process: Process? = null
    /**
     * The tests have no default address: a missing property fails at once.
     */
    private val url get() = URL(System.getProperty("tm.api.base.url") ?: error("tm.api.base.url is not set"))

    /**
     * Any connect failure within 300 ms counts as down.
     */
    fun isUp(): Boolean = runCatching { Socket().use { it.connect(InetSocketAddress(url.host, url.port), 300) } }.isSuccess

    @Synchronized
    fun ensureRunning() {
        // A stub already listening is reused even if another process started it. Then `process`
        // stays null and stop() does nothing.
        if (isUp()) return
        // Output is appended, so the log keeps earlier runs.
        val log = File("target/backend-stub.log")
        process = ProcessBuilder("python3", "stubs/backend.py", "--port", url.port.toString(), "--state", "target/backend-stub-state.json")
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        // Polls up to 100 × 100 ms, about 10 s, before giving up.
        repeat(100) { if (isUp()) return; Thread.sleep(100) }
        error("backend stub did not start, see ${log.absolutePath}")
    }

    /** Stops the stub this JVM started; its state file keeps accounts for the next start. */
    @Synchronized
    fun stop() {
        process?.destroy()
        // Waits for the port to be released, so a following isUp() sees the stub as down.
        process?.waitFor(10, TimeUnit.SECONDS)
        process = null
    }
}
