package ru.cyrivo.app

import android.app.Activity

class MainActivity : Activity() {
    companion object {
        /** Set by the accessibility service: how many short videos in a row this session holds. */
        const val EXTRA_REMINDER_COUNT = "ru.cyrivo.app.extra.REMINDER_COUNT"
    }
}
