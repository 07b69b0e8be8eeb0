/*
 * Persists the offset in a database meta entry and mirrors it in an atomic in-memory value. Until
 * loadFromDb or updateOffset runs, the offset is 0 and local time passes through unchanged.
 */
package ru.cyrivo.app.storage

import android.content.Context
import java.util.concurrent.atomic.AtomicLong
import ru.cyrivo.app.data.TmLocalDatabase

/**
 * Keeps the offset between server time and device time, so callers can get a server-corrected "now".
 */
object ServerClock {
    private const val META_KEY = "server_clock_offset_ms"
    private val cachedOffsetMs = AtomicLong(0L)

    fun loadFromDb(context: Context) {
        val db = TmLocalDatabase.get(context.applicationContext)
        // A missing or non-numeric stored value resets the offset to 0.
        cachedOffsetMs.set(db.getMeta(META_KEY)?.toLongOrNull() ?: 0L)
    }

    fun updateOffset(context: Context, serverTimeMs: Long, localTimeMs: Long = System.currentTimeMillis()) {
        // Example: server 10500 and local 10000 give offset 500, which correctedNowMs then adds.
        val offset = serverTimeMs - localTimeMs
        cachedOffsetMs.set(offset)
        val db = TmLocalDatabase.get(context.applicationContext)
        db.putMeta(META_KEY, offset.toString())
    }

    fun correctedNowMs(localNowMs: Long = System.currentTimeMillis()): Long =
        localNowMs + cachedOffsetMs.get()
}
