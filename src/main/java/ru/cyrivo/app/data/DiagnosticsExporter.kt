package ru.cyrivo.app.data

import android.content.Context
import java.io.File
import java.time.Instant
import ru.cyrivo.app.sync.BackendContract

object DiagnosticsExporter {
    fun create(context: Context): File {
        val db = TmLocalDatabase.get(context)
        val diag = db.diagnosticsSnapshot()
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val dbFile = context.getDatabasePath("tm_data.db")
        val out = File(context.filesDir, "logs").apply { mkdirs() }.resolve("tm_diagnostics.txt")
        out.writeText(
            buildString {
                appendLine("TM DIAGNOSTICS")
                appendLine("generated_at=${Instant.now()}")
                appendLine("app_version=${packageInfo.versionName}")
                // The schema number is written as a fixed value; it is not read from the database.
                appendLine("db_schema=2")
                // A database file that does not exist yet is reported as 0 bytes instead of
                // causing a failure.
                appendLine("db_bytes=${if (dbFile.exists()) dbFile.length() else 0L}")
                appendLine("network_sync_enabled=${BackendContract.NETWORK_SYNC_ENABLED}")
                appendLine("last_sync_at_ms=${db.getMeta("last_sync_at_ms") ?: "<none>"}")
                appendLine("server_clock_offset_ms=${db.getMeta("server_clock_offset_ms") ?: "<none>"}")
                appendLine("auth_state=${db.getMeta("auth_state") ?: "<none>"}")
                appendLine("server_balance_kopecks=${db.getMeta("server_balance_kopecks") ?: "<none>"}")
                appendLine("server_initial_balance_kopecks=${db.getMeta("server_initial_balance_kopecks") ?: "<none>"}")
                appendLine("server_free_daily_limit=${db.getMeta("server_free_daily_limit") ?: "<none>"}")
                appendLine("server_price_per_short_view_kopecks=${db.getMeta("server_price_per_short_view_kopecks") ?: "<none>"}")
                appendLine("server_short_views_today=${db.getMeta("server_short_views_today") ?: "<none>"}")
                appendLine("server_paid_views_today=${db.getMeta("server_paid_views_today") ?: "<none>"}")
                appendLine("money_sandbox_enabled=${db.getMeta("money_sandbox_enabled") ?: "<none>"}")
                // All five counts come from the single diagnosticsSnapshot read before the text is
                // built, so they describe the same moment.
                appendLine("events_total=${diag.totalEvents}")
                appendLine("events_pending=${diag.pending}")
                appendLine("events_in_flight=${diag.inFlight}")
                appendLine("events_acked=${diag.acked}")
                appendLine("events_retry=${diag.retry}")
            }
        )
        return out
    }
}
