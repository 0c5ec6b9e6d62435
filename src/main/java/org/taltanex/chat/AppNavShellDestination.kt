/*
 * Renders MainShell as the shell destination with a ShellActions whose callbacks each navigate
 * from here to another route on the shared NavHostController. Every navigate sets launchSingleTop,
 * so opening a route already on top reuses it rather than stacking a copy. Peers are written into
 * routes as hex, which the chat destination unhexes from its `peer` argument.
 */
package org.taltanex.chat

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.shell.MainShell
import org.taltanex.chat.ui.shell.ShellActions

/**
 * The `shell` destination hosting [MainShell]; each action opens a screen on top of it.
 */
internal class AppNavShellDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // For openChat, a null name becomes an empty query value, which the conversation
        // destination turns back into null.
        MainShell(ShellActions(
            // Encodes both the peer hex and the optional display name into the route.
            openChat = { peer, name -> nav.navigate("chat/${peer.hex()}?name=${Uri.encode(name ?: "")}") { launchSingleTop = true } },
            openContact = { peer -> nav.navigate("contact/${peer.hex()}") { launchSingleTop = true } },
            linkDevice = { nav.navigate("link-device") { launchSingleTop = true } },
            editProfile = { nav.navigate("profile/edit") { launchSingleTop = true } },
            startCall = { peer, video -> nav.navigate(callRoute(peer, video)) { launchSingleTop = true } },
            newGroup = { nav.navigate("group-new") { launchSingleTop = true } },
            openGroup = { id -> nav.navigate("group/$id") { launchSingleTop = true } },
            devices = { nav.navigate("devices") { launchSingleTop = true } },
        ))
    }
}
