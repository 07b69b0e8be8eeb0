/*
 * Defines the settings, decision and money summary types and the rules that fill them from a
 * DetectorSnapshot. evaluate compares the summed reel, VK clip and TikTok counts with the clamped
 * threshold. money prices each chargeable view, splits the spend 60/40 and reports what remains of
 * the limit.
 */
package ru.cyrivo.app.product

import ru.cyrivo.app.core.DetectorSnapshot

/** Чистая продуктовая логика без зависимостей от Android UI/перехвата. */
object ProductPolicy {
    enum class Reason { NONE, SHORT_FORM }

    data class InterventionSettings(
        val shortFormThreshold: Int = 30,
        val enabled: Boolean = true,
    )

    /**
     * When disabled, current and threshold stay 0, which shouldShowAgain treats as nothing to
     * show.
     */
    data class Decision(
        val shouldIntervene: Boolean,
        val reason: Reason = Reason.NONE,
        val current: Int = 0,
        val threshold: Int = 0,
    )

    /**
     * All money fields are kopecks; views includes free views.
     */
    data class MoneySummary(
        val views: Int,
        val spentKopecks: Long,
        val charityKopecks: Long,
        val tmKopecks: Long,
        val availableKopecks: Long,
        val limitKopecks: Long,
    )

    fun evaluate(settings: InterventionSettings, snapshot: DetectorSnapshot): Decision {
        if (!settings.enabled) return Decision(false)
        val threshold = settings.shortFormThreshold.coerceIn(5, 500)
        val shortCount = snapshot.reelCount + snapshot.vkClipCount + snapshot.tiktokDiagnosticCount
        return if (shortCount >= threshold) Decision(true, Reason.SHORT_FORM, shortCount, threshold)
        else Decision(false, Reason.NONE, shortCount, threshold)
    }

    /**
     * Passes a zero quota, so every view is charged.
     */
    fun money(snapshot: DetectorSnapshot, priceKopecks: Int, limitKopecks: Long): MoneySummary =
        money(snapshot, priceKopecks, limitKopecks, 0)

    /**
     * Локальная модель без учёта серверного баланса.
     *
     * [freeDailyShortViews] — дневная небольшая квота коротких видео. Короткие формы съедают её первыми,
     * а списание начинается только после исчерпания квоты. Обычные feed-посты не бесплатны и не участвуют в квоте.
     */
    fun money(
        snapshot: DetectorSnapshot,
        priceKopecks: Int,
        limitKopecks: Long,
        freeDailyShortViews: Int,
    ): MoneySummary {
        val shortViews = snapshot.reelCount + snapshot.vkClipCount + snapshot.tiktokDiagnosticCount
        val feedViews = snapshot.feedPostCount + snapshot.vkFeedPostCount
        val rawViews = shortViews + feedViews
        // The free quota only reduces short views, never below zero: 12 short, quota 10 and 3 feed
        // give 5 chargeable.
        val chargeable = feedViews + (shortViews - freeDailyShortViews.coerceAtLeast(0)).coerceAtLeast(0)
        val spent = chargeable.toLong() * priceKopecks
        // Integer division rounds charity down: spent 505 gives 303 to charity and 202 to the
        // rest.
        val charity = spent * 60L / 100L
        return MoneySummary(rawViews, spent, charity, spent - charity, (limitKopecks - spent).coerceAtLeast(0), limitKopecks)
    }
}
