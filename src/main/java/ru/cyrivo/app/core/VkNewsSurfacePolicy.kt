package ru.cyrivo.app.core

/**
 * Clip markers veto even with the news tab selected; anchors alone never suffice.
 */
object VkNewsSurfacePolicy {
    /**
     * Сильный признак ленты: реальные якоря поста без маркеров клипов
     * плюс выбранная вкладка новостей или видимый заголовок главной.
     */
    fun isStrongNewsEvidence(
        hasRealPostAnchors: Boolean,
        newsTabSelected: Boolean,
        homeTitleVisible: Boolean,
        hasClipMarkers: Boolean
    ): Boolean = hasRealPostAnchors && !hasClipMarkers && (newsTabSelected || homeTitleVisible)
}
