/*
 * Hosts the active call route as a navigation destination; finishing and minimising both hand this
 * entry to leaveCall, so they exit the same way.
 */
package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.calls.ActiveCallRoute

@Composable
fun AnimatedContentScope.ActiveCallDestination(entry: NavBackStackEntry, nav: NavHostController) {
    ActiveCallRoute(
        onDone = { nav.leaveCall(entry) },
        onMinimise = { nav.leaveCall(entry) },
    )
}
