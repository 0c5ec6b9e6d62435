package org.taltanex.chat.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WatchdogReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The alarm is not re-armed here, so it dies out after leaving connection mode.
        if (Push.mode.value != PushMode.CONNECTION) {
            return // alarm from another mode; drop it
        }
        // Re-arm first so a failure below doesn't stop the watchdog.
        Watchdog.schedule(context)
        ConnectionService.start(context)

        // Run the wakeup off the main thread and keep the broadcast alive until it ends.
        val pending = goAsync()
        // handle() blocks for up to the sync window. goAsync keeps the broadcast alive until
        // finish(), which runs even on failure.
        Thread(
            {
                try {
                    WakeUp.handle(context, WakeUp.Reason.WATCHDOG, WATCHDOG_TIMEOUT_MS)
                } finally {
                    pending.finish()
                }
            },
            "ice-watchdog",
        ).start()
    }

    private companion object {
        // Sync window length for a watchdog wakeup.
        const val WATCHDOG_TIMEOUT_MS: Long = 8_000L
    }
}
