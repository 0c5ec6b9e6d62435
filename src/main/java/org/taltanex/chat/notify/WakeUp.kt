package org.taltanex.chat.notify

import android.content.Context
import android.os.PowerManager
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.taltanex.chat.IceChatApp

/** Brings the chat up in the background and runs a sync window, without surfacing the UI. */
object WakeUp {

    enum class Reason {
        /** A push arrived. */
        PUSH,

        /** The watchdog alarm fired. */
        WATCHDOG,

        /** Connectivity changed. */
        NETWORK,
    }

    /** Windows currently open. */
    private val running = AtomicInteger(0)

    /**
     * True while at least one handle() window is open.
     */
    val busy: Boolean get() = running.get() > 0

    fun handle(context: Context, reason: Reason, timeoutMs: Long) {
        val app = context.applicationContext as IceChatApp
        val core = app.core
        // Returns before the wake lock or counter are touched, so no cleanup is needed.
        if (!core.hasAccount) return // no account yet — nothing to sync against

        // Keep the CPU awake for the whole window plus a margin.
        val power = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        val lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IceChat:wake")
        // Not reference counted, so the single release() below always drops it. The timed acquire
        // also frees it if release is never reached.
        lock.setReferenceCounted(false)
        lock.acquire(timeoutMs + 5_000L)
        running.incrementAndGet()
        try {
            val started = core.start()
            // Already running: nudge the existing connection depending on why we were woken.
            if (!started) when (reason) {
                // While the UI is visible only a dead connection is replaced; in the background a
                // push forces a fresh connection.
                Reason.PUSH -> if (Foreground.visible) core.client.reconnectIfDead() else core.client.reconnect()
                Reason.WATCHDOG -> core.client.reconnectIfDead()
                Reason.NETWORK -> core.client.reconnect()
            }
            runBlocking {
                // Sync, ignoring failures, then wait until notifications have been processed.
                runCatching { core.client.syncNow(timeoutMs.toInt().toUInt()) }
                core.awaitNotifications()
            }
        } finally {
            // Runs even when sync throws, so busy can't stay stuck true.
            running.decrementAndGet()
            // Unless a persistent connection is wanted, idle down right away.
            if (Push.mode.value != PushMode.CONNECTION) Push.idleSoon(0L)
            lock.release()
        }
    }
}
