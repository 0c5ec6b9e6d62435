package org.taltanex.chat

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

/** Notification tap → deep-links into the peer's (or group's) chat. */
internal class NavigateToPeerCollector(private val nav: NavHostController) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // On a call screen, navigate over it instead of popping back to home.
        val onCall = nav.currentDestination?.route?.startsWith("call/") == true
        // A 64-character id opens a group chat. Any other length opens a peer chat.
        val route = if (value.length == 64) "group/$value" else "chat/$value"
        nav.navigate(route) {
            // Pops back to home so notification taps do not pile up chats.
            if (!onCall) popUpTo("home")
            launchSingleTop = true
        }
    }
}
