package org.taltanex.chat.call

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import org.taltanex.chat.IceChatApp

/**
 * Foreground service that keeps the process alive and the call notification up
 * while a call is on. Started when a call goes live, stopped when it ends.
 */
class CallService : android.app.Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val core = (application as IceChatApp).core
        val call = core.calls.state.value
        // With no live call there is nothing to show, so the service ends without going
        // foreground.
        if (call == null) {
            stopSelf() // started with no live call → stop now
            return START_NOT_STICKY
        }
        // The start extra wins over the call state. Only a null intent falls back to call.video.
        val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) ?: call.video
        val notification = CallNotifications.ongoing(this, call)
        // PHONE_CALL exists from Q and MICROPHONE from R. Below Q the type argument is ignored, so
        // 0 is passed.
        var types =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            } else {
                0
            }
        // The camera type is only requested when the permission is already granted.
        if (video &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            granted(Manifest.permission.CAMERA)
        ) {
            types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        }
        // The start can throw when a requested type's permission is missing or a foreground start
        // is refused.
        try {
            ServiceCompat.startForeground(this, CallNotifications.ID_ONGOING, notification, types)
        } catch (_: Exception) {
            // Retry with the microphone type alone and the plain notification.
            val micOnly =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                } else {
                    0
                }
            // A second failure is swallowed, and the service keeps running without foreground
            // status.
            runCatching {
                ServiceCompat.startForeground(
                    this,
                    CallNotifications.ID_ONGOING,
                    CallNotifications.ongoing(this, call, styled = false),
                    micOnly,
                )
            }
        }
        // Not restarted after the process is killed, since the call state would be gone.
        return START_NOT_STICKY
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    companion object {
        private const val EXTRA_VIDEO = "video"

        fun start(context: Context, video: Boolean) {
            // A refused foreground service start is ignored.
            runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, CallService::class.java).putExtra(EXTRA_VIDEO, video),
                )
            }
        }

        /** Refresh the ongoing notification. Only touches the notification, never the
         *  media. No-op if no call is live or the notify permission is missing. */
        fun update(context: Context) {
            // Uses the application context, so any Context works here.
            val core = (context.applicationContext as IceChatApp).core
            val call = core.calls.state.value ?: return
            if (android.os.Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            val nm = NotificationManagerCompat.from(context)
            val posted = runCatching {
                nm.notify(
                    CallNotifications.ID_ONGOING,
                    CallNotifications.ongoing(context, call),
                )
            }
            if (posted.isFailure) {
                // The CallStyle variant failed; retry with the plain one.
                runCatching {
                    nm.notify(
                        CallNotifications.ID_ONGOING,
                        CallNotifications.ongoing(context, call, styled = false),
                    )
                }
            }
        }

        /**
         * Stopping the service also removes its foreground notification.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, CallService::class.java))
        }
    }
}
