package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.calls.IncomingCallRoute

@Composable
fun AnimatedContentScope.IncomingCallDestination(entry: NavBackStackEntry, nav: NavHostController) {
    IncomingCallRoute(
        autoAccept = entry.arguments?.getString("accept") == "1",
        onActive = {
            nav.navigate("call/active") {
                // Pattern must match the registered route; inclusive drops the incoming screen
                // once active. Single-top: the accept and the phase change both come here.
                popUpTo("call/incoming?accept={accept}") { inclusive = true }
                launchSingleTop = true
            }
        },
        onDone = { nav.leaveCall(entry) },
    )
}
