/*
 * Builds and posts the app's call notifications: an incoming-call ring, an ongoing-call
 * notification, and a missed-call notice. The incoming and missed paths create the channels, check
 * the notification permission, then post. ongoing() only creates the channels and returns a
 * Notification for the caller to post. Taps reopen MainActivity through activity PendingIntents,
 * while decline and hang-up go to CallActionReceiver as broadcasts. The incoming ring tries a
 * CallStyle notification first and falls back to a plain one with explicit actions; ongoing()
 * builds either variant on request.
 */
package org.taltanex.chat.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import org.taltanex.chat.MainActivity
import org.taltanex.chat.R
import org.taltanex.chat.ui.hex

/**
 * System notifications for calls:
 * - a CallStyle incoming-call notification with a full-screen intent;
 * - an ongoing call notification with a chronometer once connected and a hang-up action;
 * - missed call → a normal notification that opens the thread.
 */
object CallNotifications {
    const val CHANNEL_CALLS = "calls"
    const val CHANNEL_ONGOING = "calls_ongoing"
    /**
     * The ids are fixed, so each new post under the same id replaces the earlier one. ID_ONGOING
     * is also the foreground notification id that CallService passes to startForeground.
     */
    const val ID_INCOMING = 20
    const val ID_ONGOING = 21
    private const val ID_MISSED = 22

    /** Intent extra carrying what the call screen should do on open. */
    const val EXTRA_CALL = "org.taltanex.chat.CALL"

    /**
     * Called first on every posting path, so it runs many times. Recreating a channel that already
     * exists does not reset the importance, sound or vibration the user has set for it.
     */
    fun ensureChannels(context: Context) {
        val m = context.getSystemService(NotificationManager::class.java)!!
        // Call ring channel: high importance, no sound or vibration of its own.
        m.createNotificationChannel(
            NotificationChannel(CHANNEL_CALLS, "Incoming calls", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Rings for incoming voice and video calls"
                setSound(null, null)
                enableVibration(false)
                // Private visibility keeps the ring's content off a secure lock screen unless the
                // notification supplies a public version.
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
        // Low importance means the ongoing notification never pops up or makes a sound while it
        // sits in the shade.
        m.createNotificationChannel(
            NotificationChannel(CHANNEL_ONGOING, "Ongoing calls", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shown while a call is on"
                setShowBadge(false)
            },
        )
    }

    /** Can we post right now (notification permission)? */
    private fun canNotify(context: Context): Boolean =
        android.os.Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The request code and the per-`what` action keep each PendingIntent distinct.
     * FLAG_UPDATE_CURRENT refreshes the extras of a matching one. For example, activity(ctx,
     * "accept", 3) targets action "org.taltanex.chat.call.accept" with EXTRA_CALL = "accept".
     */
    private fun activity(context: Context, what: String, code: Int): PendingIntent =
        PendingIntent.getActivity(
            context,
            code,
            Intent(context, MainActivity::class.java)
                .setAction("org.taltanex.chat.call.$what")
                .putExtra(EXTRA_CALL, what)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * Codes 2 (DECLINE) and 5 (HANGUP) keep the two receiver intents separate, and the receiver
     * tells them apart by action.
     */
    private fun broadcast(context: Context, action: String, code: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            code,
            Intent(context, CallActionReceiver::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * A blank caller name shows as "Frozen Chat". Any failure while decoding the photo is
     * swallowed by runCatching, and the person is simply built without an icon.
     */
    private fun person(call: CallUi): Person =
        Person.Builder()
            .setName(call.name.ifBlank { "Frozen Chat" })
            .setImportant(true)
            .apply {
                call.photo?.let { path ->
                    runCatching {
                        // A 4x-downsampled decode keeps the heap small on the incoming-call path.
                        val opts = android.graphics.BitmapFactory
                            .Options().apply { inSampleSize = 4 }
                        // decodeFile returns null for a missing or unreadable file, which leaves
                        // no icon. With inSampleSize 4, a 1200x800 photo decodes at 300x200.
                        val bmp = android.graphics.BitmapFactory.decodeFile(path, opts)
                        if (bmp != null) setIcon(IconCompat.createWithBitmap(bmp))
                    }
                }
            }
            .build()

    /** Ring the user about an incoming call (CallStyle full-screen), falling back to a
     *  plain notification with Decline/Answer actions. */
    fun showIncoming(context: Context, call: CallUi) {
        ensureChannels(context)
        // Without POST_NOTIFICATIONS on API 33+, the ring is dropped silently and nothing is
        // posted.
        if (!canNotify(context)) return
        val kind = if (call.video) "Incoming video call" else "Incoming voice call"
        // Request codes 1, 2 and 3 differ, so full-screen, decline and answer never overwrite one
        // another's PendingIntent.
        val full = activity(context, "incoming", 1)
        val decline = broadcast(context, "org.taltanex.chat.call.DECLINE", 2)
        val answer = activity(context, "accept", 3)
        // This is null if building the CallStyle notification throws, for example when the style
        // rejects its inputs.
        val withStyle: Notification? =
            runCatching {
                showIncomingBase(context, call, kind, full)
                    .setStyle(
                        NotificationCompat.CallStyle
                            .forIncomingCall(person(call), decline, answer)
                            .setIsVideo(call.video),
                    ).build()
            }.getOrNull()
        // Deferred as a lambda so the plain notification is only built when the styled one is
        // missing or fails to post.
        val basic = {
            showIncomingWithActions(decline, answer, context, call, kind, full)
        }
        // Try the rich CallStyle notification; if building or posting it throws,
        // fall back to the plain one.
        val nm = NotificationManagerCompat.from(context)
        if (withStyle != null) {
            val posted = runCatching { nm.notify(ID_INCOMING, withStyle) }
            if (posted.isSuccess) return
        }
        // This post is not wrapped in runCatching, so a failure here reaches the caller.
        nm.notify(ID_INCOMING, basic())
    }

    /**
     * Shared by both incoming variants. The public version shows only "Frozen Chat" and the call
     * kind on a secure lock screen, for example "Incoming video call". The ring cannot be swiped
     * away, and it removes itself after CallManager.RING_TIMEOUT_MS.
     */
    private fun showIncomingBase(
        context: Context,
        call: CallUi,
        kind: String,
        full: PendingIntent,
    ): NotificationCompat.Builder =
        NotificationCompat.Builder(context, CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF0EA5E9.toInt())
            .setContentTitle(call.name)
            .setContentText("$kind · end-to-end encrypted")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(
                NotificationCompat.Builder(context, CHANNEL_CALLS)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Frozen Chat")
                    .setContentText(kind)
                    .build(),
            )
            .setOngoing(true)
            .setAutoCancel(false)
            .setTimeoutAfter(CallManager.RING_TIMEOUT_MS)
            .setContentIntent(full)
            .setFullScreenIntent(full, true)

    /**
     * Actions appear in the order added, so Decline comes before Answer. Both are added onto a
     * fresh copy of the base builder.
     */
    private fun showIncomingWithActions(
        decline: PendingIntent,
        answer: PendingIntent,
        context: Context,
        call: CallUi,
        kind: String,
        full: PendingIntent,
    ): Notification =
        showIncomingBase(context, call, kind, full)
            .addAction(0, "Decline", decline)
            .addAction(0, "Answer", answer)
            .build()

    /**
     * Removes only the ring. The ongoing and missed-call notifications are left as they are.
     */
    fun cancelIncoming(context: Context) {
        NotificationManagerCompat.from(context).cancel(ID_INCOMING)
    }

    /** Ongoing call notification.
     *  [styled] selects the CallStyle variant; otherwise a plain "Hang up" action is added. */
    fun ongoing(context: Context, call: CallUi, styled: Boolean = true): Notification {
        // There is no permission check here. The caller posts the result through startForeground
        // or notify and handles any refusal.
        ensureChannels(context)
        val hangup = broadcast(context, "org.taltanex.chat.call.HANGUP", 5)
        val openCall = activity(context, "active", 4)
        val builder = NotificationCompat.Builder(context, CHANNEL_ONGOING)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF0EA5E9.toInt())
            .setContentTitle(call.name.ifEmpty { "Frozen Chat call" })
            .setContentText(
                when (call.phase) {
                    // Incoming, Connecting and Ended all fall through to "Connecting…".
                    CallPhase.Calling -> "Calling…"
                    CallPhase.Connected -> if (call.video) "Video call" else "Voice call"
                    CallPhase.Reconnecting -> "Reconnecting…"
                    else -> "Connecting…"
                },
            )
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(openCall)
            .apply {
                // CallStyle supplies its own hang-up button. The plain variant needs the explicit
                // "Hang up" action instead, and CallService uses it as the retry when the styled
                // one fails.
                if (styled) {
                    setStyle(
                        NotificationCompat.CallStyle
                            .forOngoingCall(person(call), hangup)
                            .setIsVideo(call.video),
                    )
                } else {
                    addAction(0, "Hang up", hangup)
                }
            }
        // The chronometer counts up from connectedAt. Before the call connects this value is null,
        // so no timer is shown.
        call.connectedAt?.let {
            builder.setUsesChronometer(true).setShowWhen(true).setWhen(it)
        }
        return builder.build()
    }

    /** Missed incoming call → tap opens that conversation. */
    fun showMissed(context: Context, call: CallUi) {
        ensureChannels(context)
        if (!canNotify(context)) return
        // The notice goes to the "messages" channel rather than either call channel. Tapping it
        // opens the conversation with ACTION_VIEW and the peer's hex id, and CLEAR_TOP brings an
        // existing MainActivity forward.
        val n = NotificationCompat.Builder(context, "messages")
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF0EA5E9.toInt())
            .setContentTitle("Missed ${if (call.video) "video" else "voice"} call")
            .setContentText("Missed call from ${call.name}")
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    6,
                    Intent(context, MainActivity::class.java)
                        .setAction(Intent.ACTION_VIEW)
                        .putExtra("org.taltanex.chat.PEER", call.peer.hex())
                        .addFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_NEW_TASK,
                        ),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
        // Because ID_MISSED is fixed, a newer missed call replaces the previous notice instead of
        // stacking under it.
        NotificationManagerCompat.from(context).notify(ID_MISSED, n)
    }
}
