/*
 * Rereads the app's JSON-lines event log on each call and keeps only today's events with a
 * positive total of newly counted reels, VK clips and TikTok candidates. It sorts those
 * timestamped increments and groups them into sessions, splitting wherever events are more than
 * five minutes apart. It returns the sessions together with the largest view count, the
 * whole-number average and the longest duration. A missing, empty or fully filtered log gives an
 * all-zero summary.
 */
package ru.cyrivo.app.ui

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

object ScrollSessionRepository {
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private const val SESSION_GAP_MS = 5 * 60 * 1000L

    data class Session(
        val startMs: Long,
        val endMs: Long,
        val views: Int
    ) {
        /**
         * A session holding a single event has start equal to end, so its duration is 0.
         */
        val durationMs: Long get() = max(0L, endMs - startMs)
        val startLabel: String
            get() = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(startMs))
    }

    data class Summary(
        val sessions: List<Session>,
        val maxViews: Int,
        val avgViews: Int,
        val longestDurationMs: Long
    )

    fun today(context: Context): Summary {
        val file = File(File(context.filesDir, "logs"), "cyrivo-events.jsonl")
        if (!file.exists() || file.length() == 0L) {
            return Summary(emptyList(), 0, 0, 0L)
        }

        /**
         * Today's date in the default time zone, used as a cheap substring filter before JSON
         * parsing.
         */
        val todayPrefix = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        val increments = mutableListOf<Pair<Long, Int>>()

        /**
         * Read errors are swallowed, and any increments gathered before the failure are still
         * used.
         */
        runCatching {
            file.forEachLine { line ->
                if (!line.contains(todayPrefix)) return@forEachLine
                val json = runCatching { JSONObject(line) }.getOrNull() ?: return@forEachLine
                val reels = json.optInt("newlyCountedReels", 0)
                val vkClips = json.optInt("newlyCountedVkClips", 0)
                val tiktok = json.optInt("newlyCountedTikTokCandidate", 0)
                val delta = reels + vkClips + tiktok
                if (delta <= 0) return@forEachLine

                val loggedAt = json.optString("loggedAt", "")
                // Events with a missing or unparseable loggedAt are skipped.
                val time = runCatching { parser.parse(loggedAt)?.time }.getOrNull() ?: return@forEachLine
                increments.add(time to delta)
            }
        }

        if (increments.isEmpty()) {
            return Summary(emptyList(), 0, 0, 0L)
        }

        /**
         * Gap detection compares neighbours, so the increments must be in time order.
         */
        increments.sortBy { it.first }
        val sessions = mutableListOf<Session>()
        var sessionStart = increments.first().first
        var lastTime = increments.first().first
        var viewsInSession = 0

        // A pause longer than SESSION_GAP_MS between events starts a new session
        increments.forEach { (time, delta) ->
            val gapTooBig = viewsInSession > 0 && time - lastTime > SESSION_GAP_MS
            // With events at 10:00 (2 views), 10:03 (1) and 10:10 (4), the 7-minute gap closes a
            // 10:00–10:03 session with 3 views and starts a new one at 10:10.
            if (gapTooBig) {
                sessions.add(Session(sessionStart, lastTime, viewsInSession))
                sessionStart = time
                viewsInSession = 0
            }
            // Because every delta is positive, this is reached only for the first event and right
            // after a split.
            if (viewsInSession == 0) sessionStart = time
            lastTime = time
            viewsInSession += delta
        }
        if (viewsInSession > 0) {
            sessions.add(Session(sessionStart, lastTime, viewsInSession))
        }

        val maxViews = sessions.maxOfOrNull { it.views } ?: 0
        /**
         * Integer division truncates, so sessions of 3 and 4 views average to 3.
         */
        val avgViews = if (sessions.isEmpty()) 0 else sessions.sumOf { it.views } / sessions.size
        val longest = sessions.maxOfOrNull { it.durationMs } ?: 0L
        return Summary(sessions, maxViews, avgViews, longest)
    }
}
