/*
 * Keeps the chosen charity fund name in private preferences and builds a capitalized Russian month
 * label.
 */
package ru.cyrivo.app.product

import android.content.Context

import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

object CharityFundModel {
    private const val PREFS = "tm_charity_fund"

    fun currentFundName(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or blank stored name falls back to the placeholder text.
        return prefs.getString("fund_name", null)?.trim()?.takeIf { it.isNotEmpty() }
            ?: "Фонд месяца ещё не выбран"
    }

    /**
     * Trims the name and cuts it to 100 characters, and records the current year-month with it.
     */
    fun setCurrentFundName(context: Context, name: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("fund_name", name.trim().take(100))
            .putString("fund_month", YearMonth.now().toString())
            .apply()
    }

    /**
     * Uses the standalone month name (LLLL) with its first letter capitalized; if formatting
     * throws, the plain year-month string is returned instead.
     */
    fun monthLabel(): String = runCatching {
        val formatter = DateTimeFormatter.ofPattern("LLLL yyyy", Locale("ru", "RU"))
        YearMonth.now().format(formatter).replaceFirstChar { c ->
            if (c.isLowerCase()) c.titlecase(Locale("ru", "RU")) else c.toString()
        }
    }.getOrElse { YearMonth.now().toString() }
}
