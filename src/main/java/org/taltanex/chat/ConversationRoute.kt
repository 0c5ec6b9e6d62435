package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.chats.ConversationScreen
import org.taltanex.chat.ui.unhex

/** Group conversation screen: route id = group id hex, plus header navigation. */
class ConversationRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing "id" argument becomes an empty string instead of null, so both the screen and
        // the info route always get a string.
        val idStr = entry.arguments?.getString("id").orEmpty()
        // Only the screen gets peer; the group info route reuses the raw idStr.
        val peer = idStr.unhex()
        // launchSingleTop keeps repeated taps from stacking duplicate info or contact entries.
        ConversationScreen(
            peer = peer, contactName = null,
            onBack = { nav.safeBack(entry) },
            onOpenGroupInfo = { nav.navigate("group/$idStr/info") { launchSingleTop = true } },
            isGroup = true,
            onOpenContact = { p -> nav.navigate("contact/$p") { launchSingleTop = true } },
            onOpenGroup = { g ->
                // open the other group, popping the back stack down to home
                nav.navigate("group/$g") { popUpTo("home") }
            },
        )
    }
}
