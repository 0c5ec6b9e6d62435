/*
 * Decodes the peer id from the route on each composition and hands it to the verification screen,
 * together with a back callback that calls safeBack for this entry. No other navigation leaves
 * this destination.
 */
package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.chats.VerifyScreen
import org.taltanex.chat.ui.unhex

/** Verification destination for the peer given hex-encoded in the "peer" route argument. */
internal class VerifyDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, entry: NavBackStackEntry,
    ) {
        // When the route has no "peer" argument, the empty string is decoded instead, so unhex
        // never receives null.
        val peerId = (entry.arguments?.getString("peer") ?: "").unhex()
        val back: () -> Unit = remember(nav, entry) { { nav.safeBack(entry) } }
        VerifyScreen(peer = peerId, onBack = back)
    }
}
