/*
 * Hosts the group-link join screen, feeding it the url route argument and routing either back or
 * into the opened group.
 */
package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.groups.JoinGroupLinkScreen

@Composable
fun AnimatedContentScope.JoinGroupLinkDestination(entry: NavBackStackEntry, nav: NavHostController) {
    // A missing url becomes an empty string, and opening a group pops down to home without
    // removing it, so back from the group returns home.
    JoinGroupLinkScreen(
        url = entry.arguments?.getString("url").orEmpty(),
        onBack = { nav.safeBack(entry) },
        onOpenGroup = { gid ->
            nav.navigate("group/$gid") { popUpTo("home") }
        },
    )
}
