package org.taltanex.chat.ui.chats

import android.content.Context
import android.text.format.DateFormat

/** Process-wide snapshot of the device's 12/24 h clock preference. */
object ClockStyle {
    /**
     * Volatile so any thread reads the latest refresh; true until the first one.
     */
    @Volatile
    var is24h: Boolean = true

    /** Re-reads the device's 12/24 h preference. */
    fun refresh(context: Context) {
        is24h = DateFormat.is24HourFormat(context)
    }
}
