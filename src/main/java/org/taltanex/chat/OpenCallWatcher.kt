/*
 * Routes each openCall value from the activity to call screens; run suspends while collecting.
 */
package org.taltanex.chat

import androidx.navigation.NavHostController

internal class OpenCallWatcher(private val activity: MainActivity, private val nav: NavHostController) {
    suspend fun run() {
        activity.openCall.collect(CallRouteNavigator(nav))
    }
}
