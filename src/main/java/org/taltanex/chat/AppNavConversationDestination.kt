/*
 * Renders the conversation route. It reads the peer hex and optional display name from the
 * back-stack entry's arguments and passes them to ConversationScreen. The screen's callbacks
 * navigate back, to the contact route or to a call route, and the peer is re-encoded as hex for
 * each of these.
 */
package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.chats.ConversationScreen
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.unhex

/** arg: peer hex; optional display name for title fallback before identity resolves. */
internal class AppNavConversationDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val peer = (entry.arguments?.getString("peer") ?: "").unhex()
        // The shell sends an absent name as an empty `name` value, so empty is treated as null
        // here and ConversationScreen gets no fallback title.
        val fallbackName = entry.arguments?.getString("name")?.takeIf { it.isNotEmpty() }
        ConversationScreen(
            peer, fallbackName,
            onBack = { nav.safeBack(entry) },
            onOpenContact = { nav.navigate("contact/${peer.hex()}") { launchSingleTop = true } },
            onOpenCall = { video -> nav.navigate(callRoute(peer, video)) { launchSingleTop = true } },
        )
    }
}
