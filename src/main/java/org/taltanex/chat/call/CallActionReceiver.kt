/*
 * Turns call-action broadcasts into calls on the app-wide call controller: the hangup action hangs
 * up, the decline action declines, and any other action is ignored.
 */
package org.taltanex.chat.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.taltanex.chat.IceChatApp

class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The cast throws ClassCastException unless the application context is IceChatApp.
        val calls = (context.applicationContext as IceChatApp).core.calls
        when (intent.action) {
            ACTION_HANGUP -> calls.hangup()
            ACTION_DECLINE -> calls.decline()
        }
    }

    companion object {
        const val ACTION_HANGUP = "org.taltanex.chat.call.HANGUP"
        const val ACTION_DECLINE = "org.taltanex.chat.call.DECLINE"
    }
}
