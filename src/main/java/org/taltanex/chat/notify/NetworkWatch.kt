package org.taltanex.chat.notify

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/**
 * The network callback: a network coming up sends a pending push token to the server and, on
 * the live connection, reconnects at once instead of waiting for the [Watchdog].
 */
object NetworkWatch : ConnectivityManager.NetworkCallback() {
    /** Sync window length for a network wake-up. */
    private const val NETWORK_TIMEOUT_MS: Long = 8_000L

    private lateinit var app: Context

    fun register(context: Context) {
        app = context.applicationContext
        (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(this)
    }

    override fun onAvailable(network: Network) {
        Push.onOnline()
        if (Push.mode.value == PushMode.CONNECTION)
            Thread({ WakeUp.handle(app, WakeUp.Reason.NETWORK, NETWORK_TIMEOUT_MS) }, "ice-network").start()
    }
}
