package org.taltanex.chat.call

import android.app.NotificationManager
import android.content.Context

/**
 * Should this incoming call ring/vibrate (alert), based on the system's
 * Do Not Disturb state and whether the "calls" channel may bypass it.
 */
object RingPolicy {

    fun shouldRing(context: Context): Boolean {
        // Without a NotificationManager, or if reading the filter throws, the call rings as if Do
        // Not Disturb were off.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return true
        val filter = runCatching { nm.currentInterruptionFilter }
            .getOrDefault(NotificationManager.INTERRUPTION_FILTER_ALL)
        val policy = runCatching { nm.notificationPolicy }.getOrNull()
        val callsAllowedByPolicy =
            policy != null && (policy.priorityCategories and NotificationManager.Policy.PRIORITY_CATEGORY_CALLS) != 0
        // This default never decides anything: with a null policy, callsAllowedByPolicy is already
        // false.
        val priorityCallSenders =
            policy?.priorityCallSenders ?: NotificationManager.Policy.PRIORITY_SENDERS_STARRED
        val channelBypassesDnd = runCatching { nm.getNotificationChannel("calls")?.canBypassDnd() == true }
            .getOrDefault(false)
        return shouldRing(filter, callsAllowedByPolicy, priorityCallSenders, channelBypassesDnd)
    }

    /** Pure decision, inputs = the system's DND state for incoming calls. */
    fun shouldRing(
        filter: Int,
        callsAllowed: Boolean,
        callSenders: Int,
        channelBypassesDnd: Boolean,
    ): Boolean = when (filter) {
        NotificationManager.INTERRUPTION_FILTER_UNKNOWN,
        NotificationManager.INTERRUPTION_FILTER_ALL -> true
        // In priority mode, a call rings only if the "calls" channel bypasses Do Not Disturb or
        // the policy admits calls from any sender; starred-only or contacts-only senders stay
        // silent.
        NotificationManager.INTERRUPTION_FILTER_PRIORITY ->
            channelBypassesDnd || (callsAllowed &&
                callSenders == NotificationManager.Policy.PRIORITY_SENDERS_ANY)
        else -> false // NONE / ALARMS / anything else: stay silent
    }
}
