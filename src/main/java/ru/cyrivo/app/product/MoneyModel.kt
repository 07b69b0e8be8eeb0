package ru.cyrivo.app.product

import android.content.Context
import ru.cyrivo.app.core.DetectorSnapshot
import ru.cyrivo.app.data.TmLocalDatabase
import ru.cyrivo.app.product.ProductPolicy.MoneySummary

/**
 * Модель денег: считает лимит, затраты и списания по уже накопленным просмотрам.
 * Не принимает платёжных решений и не отправляет деньги — это локальная прозрачная математика.
 */
object MoneyModel {
    private const val PREFS = "tm_money_model"

    fun limitKopecks(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("limit", 50_000L).coerceAtLeast(0)

    fun setLimitKopecks(context: Context, value: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("limit", value.coerceIn(0, 100_000_000))
            .apply()
    }

    fun summarize(context: Context, snapshot: DetectorSnapshot, priceKopecks: Int): MoneySummary {
        val local = ProductPolicy.money(snapshot, priceKopecks, limitKopecks(context), DailyFreeLimit.get(context))
        // Without the database or a parsable server balance, the local math is returned unchanged.
        val db = runCatching { TmLocalDatabase.get(context) }.getOrNull() ?: return local

        val serverBalance = db.getMeta("server_balance_kopecks")?.toLongOrNull() ?: return local
        val sandbox = db.getMeta("money_sandbox_enabled")?.toBooleanStrictOrNull() == true
        val initial = db.getMeta("server_initial_balance_kopecks")?.toLongOrNull()

        // В sandbox при известном начальном балансе деньги считаются из серверного баланса,
        // а число просмотров остаётся локальным.
        if (sandbox && initial != null) {
            // A balance above the initial amount gives 0 spent, not a negative sum.
            val serverSpent = (initial - serverBalance).coerceAtLeast(0L)
            // 60% goes to charity, rounded down. tmKopecks takes the remainder, so the two always
            // sum to spent. For example, 1001 splits into 600 and 401.
            val serverCharity = serverSpent * 60L / 100L
            return local.copy(
                spentKopecks = serverSpent,
                charityKopecks = serverCharity,
                tmKopecks = serverSpent - serverCharity,
                availableKopecks = serverBalance.coerceAtLeast(0L),
                limitKopecks = initial.coerceAtLeast(0L),
            )
        }

        // Outside sandbox, only the available amount comes from the server. Spent stays local.
        return local.copy(availableKopecks = serverBalance.coerceAtLeast(0L))
    }
}
