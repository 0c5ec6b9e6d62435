/*
 * Builds the contact profile screen for one peer and turns its actions into navigation. The hex
 * route argument is decoded into bytes, then re-encoded with hex() for the chat and verify routes,
 * while callRoute builds the call route from the same bytes. Each action lambda is remembered
 * against the controller and either this entry or the peer id, so a change in any key rebuilds it.
 */
package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.chats.ContactProfileScreen
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.unhex

/**
 * Contact profile destination. The peer id comes hex-encoded in the "peer" route argument; the
 * screen can open the chat, the verification screen or a call with that peer.
 */
internal class ContactProfileDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, entry: NavBackStackEntry,
    ) {
        // A missing "peer" argument is replaced by an empty string before decoding, so unhex never
        // receives null.
        val peerId = (entry.arguments?.getString("peer") ?: "").unhex()
        val back: () -> Unit = remember(nav, entry) { { nav.safeBack(entry) } }
        val onChat = remember(nav, peerId) { { nav.navigateToChat(peerId) } }
        val onVerify = remember(nav, peerId) { { nav.navigateToVerify(peerId) } }
        // The screen chooses voice or video through the Boolean it passes, and callRoute combines
        // that flag with the peer into one route.
        val onCall = remember(nav, peerId) { { video: Boolean -> nav.navigateToCall(peerId, video) } }
        ContactProfileScreen(
            peerId = peerId, onBack = back,
            onOpenChat = onChat, onOpenVerify = onVerify, onCall = onCall,
        )
    }
    private fun NavHostController.navigateToChat(peer: ByteArray) {
        // Because launchSingleTop is set, opening the same chat again while it is already on top
        // pushes no second copy, for example on a double tap.
        navigate("chat/${peer.hex()}") { launchSingleTop = true }
    }
    private fun NavHostController.navigateToVerify(peer: ByteArray) {
        navigate("verify/${peer.hex()}") { launchSingleTop = true }
    }
    private fun NavHostController.navigateToCall(peer: ByteArray, video: Boolean) {
        navigate(callRoute(peer, video)) { launchSingleTop = true }
    }
}
