/*
 * Opens the incoming-call screen on each showIncoming emission from the app's call core; run
 * suspends while collecting.
 */
package org.taltanex.chat

import androidx.navigation.NavHostController

internal class ShowIncomingWatcher(private val activity: MainActivity, private val nav: NavHostController) {
    suspend fun run() {
        (activity.application as IceChatApp).core.calls.showIncoming.collect(IncomingCallNavigator(nav))
    }
}
