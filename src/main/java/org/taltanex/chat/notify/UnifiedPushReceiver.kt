package org.taltanex.chat.notify

import android.content.Context
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.MessagingReceiver
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

/**
 * Events from the chosen UnifiedPush distributor: a new endpoint goes to the server as the push
 * token, a push opens a sync window, and a failed or dropped registration turns UnifiedPush off.
 */
class UnifiedPushReceiver : MessagingReceiver() {

    override fun onNewEndpoint(context: Context, endpoint: PushEndpoint, instance: String) =
        Push.onUnifiedPushEndpoint(context, endpoint.url)

    override fun onRegistrationFailed(context: Context, reason: FailedReason, instance: String) =
        Push.onUnifiedPushFailed(context)

    override fun onUnregistered(context: Context, instance: String) = Push.onUnifiedPushFailed(context)

    override fun onMessage(context: Context, message: PushMessage, instance: String) {
        // The push carries no content, it only wakes us. As in WatchdogReceiver, the wake-up runs
        // off the main thread and the broadcast is kept alive until it ends.
        val pending = goAsync()
        Thread(
            {
                try {
                    WakeUp.handle(context, WakeUp.Reason.PUSH, PUSH_TIMEOUT_MS)
                } finally {
                    pending.finish()
                }
            },
            "ice-push",
        ).start()
    }

    private companion object {
        // Sync window length for a push wakeup.
        const val PUSH_TIMEOUT_MS: Long = 8_000L
    }
}
