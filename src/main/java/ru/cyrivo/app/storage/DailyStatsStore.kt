package ru.cyrivo.app.storage

import android.content.Context
import org.json.JSONObject

/**
 * Archive of finished days, one record per day key in SharedPreferences.
 */
object DailyStatsStore {
    /**
     * Every record in this file is read back as one day, so it should hold only Day records.
     */
    private const val PREFS = "cyrivo_daily_stats"

    data class Day(
        val dayKey: String,
        val reels: Int,
        val feedPosts: Int,
        val vkFeedPosts: Int,
        val vkClips: Int,
        val tiktok: Int,
        val monitoredMs: Long
    )

    /**
     * A second record for the same day replaces the first.
     */
    fun upsert(context: Context, day: Day) {
        val json = JSONObject()
            .put("reels", day.reels)
            .put("feedPosts", day.feedPosts)
            .put("vkFeedPosts", day.vkFeedPosts)
            .put("vkClips", day.vkClips)
            .put("tiktok", day.tiktok)
            .put("monitoredMs", day.monitoredMs)
        /**
         * The day key is the preference key, so a second write for the same day overwrites the
         * first. apply() returns before the write reaches disk.
         */
        prefs(context).edit().putString(day.dayKey, json.toString()).apply()
    }

    /**
     * Archived days, newest first; an unreadable record is skipped.
     */
    fun recent(context: Context, limit: Int = 7): List<Day> =
        prefs(context).all.mapNotNull { (key, value) ->
            runCatching {
                // A value that is not a String fails this cast, and a missing field fails the get
                // calls below. Either way runCatching turns the record into null and it is
                // dropped.
                val json = JSONObject(value as String)
                // Results are sorted by the key as text, so "newest first" holds only while day
                // keys sort as text in date order.
                Day(key, json.getInt("reels"), json.getInt("feedPosts"), json.getInt("vkFeedPosts"),
                    json.getInt("vkClips"), json.getInt("tiktok"), json.getLong("monitoredMs"))
            }.getOrNull()
        }.sortedByDescending { it.dayKey }.take(limit)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
