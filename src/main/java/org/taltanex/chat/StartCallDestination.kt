/*
 * Hosts the outgoing call screen, reading peer and video from the route arguments and replacing
 * itself with the active call screen once the route reports it active.
 */
package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.calls.StartCallRoute
import org.taltanex.chat.ui.unhex

@Composable
fun AnimatedContentScope.StartCallDestination(entry: NavBackStackEntry, nav: NavHostController) {
    // A missing peer becomes an empty string before unhex is applied, and video is on only for
    // exactly "1".
    val peer = entry.arguments?.getString("peer").orEmpty()
    StartCallRoute(
        peer = peer.unhex(),
        video = entry.arguments?.getString("video") == "1",
        onActive = {
            nav.navigate("call/active") {
                // This pattern must match the registered route, and inclusive removes this screen,
                // so back from the active call skips it.
                popUpTo("call/out/{peer}?video={video}") { inclusive = true }
            }
        },
        onCancel = { nav.leaveCall(entry) },
    )
}
