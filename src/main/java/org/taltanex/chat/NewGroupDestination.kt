/*
 * Shows the group creation screen and, once a group is created, opens that group's route by its
 * hex id. The screen also reports a second String, which is ignored here.
 */
package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.groups.NewGroupScreen

internal class NewGroupDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, entry: NavBackStackEntry,
    ) {
        val back: () -> Unit = remember(nav, entry) { { nav.safeBack(entry) } }
        val onNewGroup = remember(nav) {
            { groupIdHex: String, _: String ->
                nav.navigate("group/$groupIdHex") { popUpTo("home") }
            }
        }
        NewGroupScreen(onBack = back, onCreated = onNewGroup)
    }
}
