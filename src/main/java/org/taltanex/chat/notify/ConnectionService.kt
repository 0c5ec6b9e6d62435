package org.taltanex.chat.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import org.taltanex.chat.IceChatApp
import org.taltanex.chat.R

/**
 * Foreground service that keeps the process and the core's live connection up while no push
 * path can wake this phone ([PushMode.CONNECTION]). Started and stopped by [Push].
 */
class ConnectionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL, "Background connection", NotificationManager.IMPORTANCE_MIN),
        )
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Connected for new messages")
            .setOngoing(true)
            .build()
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        ServiceCompat.startForeground(this, ID, n, type)
        (application as IceChatApp).core.start()
        // Restarted after the process is killed, so the connection comes back on its own.
        return START_STICKY
    }

    companion object {
        private const val CHANNEL = "connection"
        private const val ID = 30

        fun start(context: Context) {
            // Android refuses a foreground start from the background unless the app is exempt
            // (see Battery); the watchdog and the next launch start it again.
            runCatching { ContextCompat.startForegroundService(context, Intent(context, ConnectionService::class.java)) }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ConnectionService::class.java))
        }
    }
}
