/*
 * Arms a one-shot alarm that wakes the device and broadcasts to WatchdogReceiver about 15 minutes
 * later; the receiver re-arms it, so it repeats only while that keeps happening.
 */
package org.taltanex.chat.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/** Re-wakes the process on a timer so a dead connection gets noticed. */
object Watchdog {

    /** 15 minutes. */
    private const val INTERVAL_MS: Long = 15 * 60 * 1000

    /**
     * Each call builds the same request code and receiver Intent, so cancel matches the alarm that
     * schedule set.
     */
    private fun intent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, WatchdogReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    fun schedule(context: Context) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        // Counting from elapsed realtime keeps the deadline fixed when the wall clock changes.
        alarms.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + INTERVAL_MS,
            intent(context),
        )
    }

    fun cancel(context: Context) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        alarms.cancel(intent(context))
    }
}
