/*
 * Shows the invite link screen for the group id and title read from the route arguments, and its
 * one callback pops back via safeBack.
 */
package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.groups.InviteLinkScreen

/** Invite link: route args = group id, group title. */
class InviteLinkRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val groupId = entry.arguments?.getString("id").orEmpty()
        // A missing title, or a missing arguments bundle, gives an empty string rather than null.
        val groupTitle = entry.arguments?.getString("title").orEmpty()
        InviteLinkScreen(groupId, groupTitle) { nav.safeBack(entry) }
    }
}
