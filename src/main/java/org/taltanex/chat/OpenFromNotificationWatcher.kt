/*
 * Sends each openFromNotification value from the activity to chat navigation; run suspends while
 * collecting.
 */
package org.taltanex.chat

import androidx.navigation.NavHostController

internal class OpenFromNotificationWatcher(
    private val activity: MainActivity,
    private val nav: NavHostController,
) {
    suspend fun run() {
        activity.openFromNotification.collect(NavigateToPeerCollector(nav))
    }
}
