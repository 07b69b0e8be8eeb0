/*
 * Keeps the app's local SQLite store: a single-row install identity, an outbox of client events
 * that each carry a sync state, and two key/value tables for settings and sync metadata. Events
 * enter through enqueue and are read oldest-first by pendingBatch. They are marked IN_FLIGHT while
 * being sent, then either acknowledged or put back as RETRY with a delay from retryDelayMs.
 * resetStaleInFlight and makeRetriesDueNow return stuck or waiting rows to the next batch.
 * Multi-row state changes run in one transaction, so a batch changes all of its rows or none.
 */
package ru.cyrivo.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID
import ru.cyrivo.app.sync.SyncQueue

/**
 * The helper is built on the application context, so the single instance held by the companion
 * does not keep an Activity alive.
 */
class TmLocalDatabase private constructor(context: Context) :
  SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

  override fun onConfigure(db: SQLiteDatabase) {
    super.onConfigure(db)
    db.setForeignKeyConstraintsEnabled(true)
    // Write-ahead logging lets readers query while a writer holds the database, which suits a sync
    // worker writing while the UI reads diagnostics.
    db.enableWriteAheadLogging()
  }

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL(
      """
      CREATE TABLE identity (
          singleton INTEGER PRIMARY KEY CHECK(singleton = 1),
          install_id TEXT NOT NULL UNIQUE,
          account_id TEXT,
          created_at_ms INTEGER NOT NULL
      )
      """.trimIndent(),
    )
    db.execSQL(
      """
      CREATE TABLE client_events (
          event_id TEXT PRIMARY KEY,
          event_type TEXT NOT NULL,
          source TEXT NOT NULL,
          quantity INTEGER NOT NULL CHECK(quantity > 0),
          day_key TEXT NOT NULL,
          client_created_at_ms INTEGER NOT NULL,
          payload_json TEXT NOT NULL DEFAULT '{}',
          sync_state INTEGER NOT NULL DEFAULT 0,
          attempts INTEGER NOT NULL DEFAULT 0,
          next_attempt_at_ms INTEGER NOT NULL DEFAULT 0,
          server_ack_id TEXT,
          last_error TEXT,
          in_flight_at_ms INTEGER
      )
      """.trimIndent(),
    )
    // The column order matches pendingBatch, which filters on sync_state and next_attempt_at_ms
    // and then sorts by client_created_at_ms.
    db.execSQL(
      "CREATE INDEX idx_client_events_sync ON client_events(sync_state, next_attempt_at_ms, client_created_at_ms)",
    )
    db.execSQL("CREATE INDEX idx_client_events_day ON client_events(day_key, source)")
    db.execSQL(
      """
      CREATE TABLE app_settings (
          setting_key TEXT PRIMARY KEY,
          setting_value TEXT NOT NULL,
          updated_at_ms INTEGER NOT NULL
      )
      """.trimIndent(),
    )
    db.execSQL(
      """
      CREATE TABLE sync_meta (
          meta_key TEXT PRIMARY KEY,
          meta_value TEXT NOT NULL,
          updated_at_ms INTEGER NOT NULL
      )
      """.trimIndent(),
    )
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    // onCreate already builds the version 2 schema, so only databases created at version 1 need
    // the in_flight_at_ms column added.
    if (oldVersion < 2) {
      db.execSQL("ALTER TABLE client_events ADD COLUMN in_flight_at_ms INTEGER")
    }
  }

  /**
   * Returns the stored identity if one exists; otherwise it creates one with a fresh random
   * install id and no account. A second call returns that same row, so the install id stays fixed
   * once created.
   */
  fun ensureIdentity(nowMs: Long = System.currentTimeMillis()): LocalUserIdentity {
    readableDatabase.rawQuery(
      "SELECT install_id, account_id, created_at_ms FROM identity WHERE singleton=1",
      null,
    ).use { if (it.moveToFirst()) return it.toIdentity() }
    val installId = UUID.randomUUID().toString()
    writableDatabase.insertOrThrow(
      "identity",
      null,
      ContentValues().apply {
        put("singleton", 1)
        put("install_id", installId)
        putNull("account_id")
        put("created_at_ms", nowMs)
      },
    )
    return LocalUserIdentity(installId, null, nowMs)
  }

  fun attachAccount(accountId: String?) {
    // Blank or whitespace-only input is treated like null and clears the account: for example, " "
    // trims to "", which takes the putNull branch.
    val safe = accountId?.trim()?.takeIf { it.isNotEmpty() }
    writableDatabase.update(
      "identity",
      ContentValues().apply { if (safe == null) putNull("account_id") else put("account_id", safe) },
      "singleton=1",
      null,
    )
  }

  /**
   * Returns false when the insert is ignored. CONFLICT_IGNORE makes SQLite skip a row that repeats
   * an existing event_id or breaks a constraint such as quantity > 0, and the call then returns -1
   * instead of throwing.
   */
  fun enqueue(event: ClientEvent): Boolean {
    val id = writableDatabase.insertWithOnConflict(
      "client_events",
      null,
      ContentValues().apply {
        put("event_id", event.eventId)
        put("event_type", event.type.name)
        put("source", event.source.name)
        put("quantity", event.quantity)
        put("day_key", event.dayKey)
        put("client_created_at_ms", event.clientCreatedAtMs)
        put("payload_json", event.payloadJson)
        put("sync_state", event.syncState.dbValue)
        put("attempts", event.attempts)
        put("next_attempt_at_ms", event.nextAttemptAtMs)
      },
      SQLiteDatabase.CONFLICT_IGNORE,
    )
    return id != -1L
  }

  fun pendingBatch(limit: Int = SyncQueue.DEFAULT_BATCH_SIZE, nowMs: Long = System.currentTimeMillis()): List<ClientEvent> {
    // The limit is clamped into 1..MAX_BATCH_SIZE, so a request of 0 still reads one row.
    val safeLimit = limit.coerceIn(1, SyncQueue.MAX_BATCH_SIZE)
    val result = ArrayList<ClientEvent>(safeLimit)
    // Only PENDING and RETRY rows whose next_attempt_at_ms has passed are read. IN_FLIGHT and
    // ACKED rows are never returned, and the oldest events go first.
    readableDatabase.rawQuery(
      """
      SELECT event_id,event_type,source,quantity,day_key,client_created_at_ms,payload_json,sync_state,attempts,next_attempt_at_ms
      FROM client_events
      WHERE sync_state IN (?,?) AND next_attempt_at_ms <= ?
      ORDER BY client_created_at_ms ASC LIMIT ?
      """.trimIndent(),
      arrayOf(
        SyncState.PENDING.dbValue.toString(),
        SyncState.RETRY.dbValue.toString(),
        nowMs.toString(),
        safeLimit.toString(),
      ),
    ).use { while (it.moveToNext()) result.add(it.toClientEvent()) }
    return result
  }

  /**
   * Gives the earliest future retry time, or null when no RETRY row is waiting. PENDING rows and
   * retries that are already due are left out.
   */
  fun nextRetryAtMs(nowMs: Long = System.currentTimeMillis()): Long? =
    readableDatabase.rawQuery(
      "SELECT MIN(next_attempt_at_ms) FROM client_events WHERE sync_state=? AND next_attempt_at_ms>?",
      arrayOf(SyncState.RETRY.dbValue.toString(), nowMs.toString()),
    ).use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null }

  /**
   * Setting every RETRY row's time to nowMs makes all of them eligible for the next pendingBatch
   * called with a time of at least nowMs.
   */
  fun makeRetriesDueNow(nowMs: Long = System.currentTimeMillis()) {
    writableDatabase.update(
      "client_events",
      ContentValues().apply { put("next_attempt_at_ms", nowMs) },
      "sync_state=?",
      arrayOf(SyncState.RETRY.dbValue.toString()),
    )
  }

  /**
   * Zeroing next_attempt_at_ms means that if resetStaleInFlight later returns a row to RETRY, it
   * is due at once. An id with no matching row is skipped silently.
   */
  fun markInFlight(eventIds: List<String>, nowMs: Long = System.currentTimeMillis()) {
    if (eventIds.isEmpty()) return
    writableDatabase.transaction {
      eventIds.forEach { id ->
        update(
          "client_events",
          ContentValues().apply {
            put("sync_state", SyncState.IN_FLIGHT.dbValue)
            put("in_flight_at_ms", nowMs)
            put("next_attempt_at_ms", 0L)
            putNull("last_error")
          },
          "event_id=?",
          arrayOf(id),
        )
      }
    }
  }

  fun markAcked(eventIds: List<String>, serverAckId: String?) =
    updateState(eventIds, SyncState.ACKED, serverAckId, null)

  fun markRetry(eventIds: List<String>, error: String, nowMs: Long = System.currentTimeMillis()) {
    if (eventIds.isEmpty()) return
    writableDatabase.transaction {
      eventIds.forEach { id ->
        val nextAttempts = currentAttempts(id) + 1
        update(
          "client_events",
          ContentValues().apply {
            put("sync_state", SyncState.RETRY.dbValue)
            put("attempts", nextAttempts)
            put("next_attempt_at_ms", nowMs + retryDelayMs(nextAttempts))
            // Errors are cut to 240 characters, matching the limit updateState applies.
            put("last_error", error.take(240))
            putNull("in_flight_at_ms")
          },
          "event_id=?",
          arrayOf(id),
        )
      }
    }
  }

  /**
   * Rows sent before beforeMs that were never acked or retried become RETRY again without raising
   * attempts. Their next_attempt_at_ms is still 0 from markInFlight, so the next pendingBatch
   * picks them up.
   */
  fun resetStaleInFlight(beforeMs: Long) {
    writableDatabase.update(
      "client_events",
      ContentValues().apply {
        put("sync_state", SyncState.RETRY.dbValue)
        putNull("in_flight_at_ms")
      },
      "sync_state=? AND in_flight_at_ms IS NOT NULL AND in_flight_at_ms<?",
      arrayOf(SyncState.IN_FLIGHT.dbValue.toString(), beforeMs.toString()),
    )
  }

  fun putSetting(key: String, value: String, nowMs: Long = System.currentTimeMillis()) {
    // CONFLICT_REPLACE swaps out any existing row with the same key, so the value and
    // updated_at_ms both take the new values.
    writableDatabase.insertWithOnConflict(
      "app_settings",
      null,
      ContentValues().apply {
        put("setting_key", key)
        put("setting_value", value)
        put("updated_at_ms", nowMs)
      },
      SQLiteDatabase.CONFLICT_REPLACE,
    )
  }

  fun getSetting(key: String): String? =
    readableDatabase.rawQuery(
      "SELECT setting_value FROM app_settings WHERE setting_key=?",
      arrayOf(key),
    ).use { if (it.moveToFirst()) it.getString(0) else null }

  fun putMeta(key: String, value: String, nowMs: Long = System.currentTimeMillis()) {
    writableDatabase.insertWithOnConflict(
      "sync_meta",
      null,
      ContentValues().apply {
        put("meta_key", key)
        put("meta_value", value)
        put("updated_at_ms", nowMs)
      },
      SQLiteDatabase.CONFLICT_REPLACE,
    )
  }

  fun getMeta(key: String): String? =
    readableDatabase.rawQuery(
      "SELECT meta_value FROM sync_meta WHERE meta_key=?",
      arrayOf(key),
    ).use { if (it.moveToFirst()) it.getString(0) else null }

  fun diagnosticsSnapshot(): SyncDiagnostics {
    // Calling ensureIdentity here can create the identity row as a side effect the first time
    // diagnostics are read.
    val identity = ensureIdentity()
    // An empty result counts as 0, and one() returns null, so a missing row never throws.
    fun count(sql: String, args: Array<String>? = null) =
      readableDatabase.rawQuery(sql, args).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    fun one(sql: String) =
      readableDatabase.rawQuery(sql, null).use { if (it.moveToFirst()) it.getString(0) else null }
    return SyncDiagnostics(
      installId = identity.installId,
      accountId = identity.accountId,
      totalEvents = count("SELECT COUNT(*) FROM client_events"),
      pending = count("SELECT COUNT(*) FROM client_events WHERE sync_state=?", arrayOf(SyncState.PENDING.dbValue.toString())),
      inFlight = count("SELECT COUNT(*) FROM client_events WHERE sync_state=?", arrayOf(SyncState.IN_FLIGHT.dbValue.toString())),
      acked = count("SELECT COUNT(*) FROM client_events WHERE sync_state=?", arrayOf(SyncState.ACKED.dbValue.toString())),
      retry = count("SELECT COUNT(*) FROM client_events WHERE sync_state=?", arrayOf(SyncState.RETRY.dbValue.toString())),
      lastError = one("SELECT last_error FROM client_events WHERE last_error IS NOT NULL AND last_error<>'' ORDER BY client_created_at_ms DESC LIMIT 1"),
      lastAckId = one("SELECT server_ack_id FROM client_events WHERE server_ack_id IS NOT NULL ORDER BY client_created_at_ms DESC LIMIT 1"),
    )
  }

  /**
   * The ack id and error are written even when null, which clears older values. markAcked
   * therefore also clears last_error, and only an IN_FLIGHT target keeps in_flight_at_ms.
   */
  private fun updateState(eventIds: List<String>, state: SyncState, ack: String?, error: String?) {
    if (eventIds.isEmpty()) return
    writableDatabase.transaction {
      eventIds.forEach { id ->
        update(
          "client_events",
          ContentValues().apply {
            put("sync_state", state.dbValue)
            put("next_attempt_at_ms", 0L)
            if (ack == null) putNull("server_ack_id") else put("server_ack_id", ack)
            if (error == null) putNull("last_error") else put("last_error", error.take(240))
            if (state != SyncState.IN_FLIGHT) putNull("in_flight_at_ms")
          },
          "event_id=?",
          arrayOf(id),
        )
      }
    }
  }

  private fun SQLiteDatabase.transaction(block: SQLiteDatabase.() -> Unit) {
    beginTransaction()
    // setTransactionSuccessful runs only if the block finishes. An exception rolls back every
    // update made in the block and still propagates to the caller.
    try { block(); setTransactionSuccessful() } finally { endTransaction() }
  }

  /**
   * A missing row counts as 0 attempts.
   */
  private fun currentAttempts(id: String): Int =
    readableDatabase.rawQuery(
      "SELECT attempts FROM client_events WHERE event_id=?",
      arrayOf(id),
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

  private fun Cursor.toIdentity() = LocalUserIdentity(getString(0), getString(1), getLong(2))

  /**
   * Columns are read by position, so the order must match pendingBatch's SELECT list. An unknown
   * type, source or state value throws instead of producing an event.
   */
  private fun Cursor.toClientEvent() = ClientEvent(
    eventId = getString(0),
    type = ClientEventType.valueOf(getString(1)),
    source = ClientEventSource.valueOf(getString(2)),
    quantity = getInt(3),
    dayKey = getString(4),
    clientCreatedAtMs = getLong(5),
    payloadJson = getString(6),
    syncState = SyncState.entries.first { it.dbValue == getInt(7) },
    attempts = getInt(8),
    nextAttemptAtMs = getLong(9),
  )

  companion object {
    const val DB_NAME = "tm_data.db"
    const val DB_VERSION = 2

    @Volatile private var instance: TmLocalDatabase? = null

    // Double-checked locking: the volatile read skips the lock once an instance exists, and the
    // second null check inside the lock stops two threads from each building one.
    fun get(context: Context): TmLocalDatabase = instance ?: synchronized(this) {
      instance ?: TmLocalDatabase(context).also {
        it.setWriteAheadLoggingEnabled(true)
        instance = it
      }
    }

    // Exponential backoff from 5 s, capped at 15 minutes.
    fun retryDelayMs(attempt: Int): Long {
      // Attempts outside 1..9 are clamped first. Attempt 1 gives 5 000 ms, attempt 4 gives 40 000
      // ms, and attempt 9 or above gives 1 280 000 ms, which the cap cuts to 900 000 ms.
      val power = attempt.coerceIn(1, 9) - 1
      return (5_000L shl power).coerceAtMost(15 * 60 * 1000L)
    }
  }
}
