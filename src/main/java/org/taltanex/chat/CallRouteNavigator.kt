/*
 * Maps each route keyword from the flow to its call screen, reusing the top entry via
 * launchSingleTop; any other value does nothing.
 */
package org.taltanex.chat

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

internal class CallRouteNavigator(private val nav: NavHostController) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // "accept" and "incoming" open the same screen and differ only in the query flag.
        when (value) {
            // Open the incoming-call screen with ?accept=1 so it accepts on entry.
            "accept" -> nav.navigate("call/incoming?accept=1") { launchSingleTop = true }
            "active" -> nav.navigate("call/active") { launchSingleTop = true }
            "incoming" -> nav.navigate("call/incoming") { launchSingleTop = true }
        }
    }
}
