package org.taltanex.chat

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.groups.GroupInfoActions
import org.taltanex.chat.ui.groups.GroupInfoScreen

/** Group info: route id = group id hex. */
class GroupInfoRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing id becomes an empty string. It is placed unencoded into the invite link route.
        val groupId = entry.arguments?.getString("id").orEmpty()
        // Name and title are free text in a query string, so they go through Uri.encode, and a
        // null name becomes an empty value. onGone pops home inclusively, then pushes one
        // fresh home entry.
        GroupInfoScreen(
            groupId = groupId,
            actions = GroupInfoActions(
                onBack = { nav.safeBack(entry) },
                onMessage = { peer, name ->
                    nav.navigate("chat/$peer?name=${Uri.encode(name.orEmpty())}")
                },
                onProfile = { peer -> nav.navigate("contact/$peer") },
                onOpenGroup = { g -> nav.navigate("group/$g") { popUpTo("home") } },
                onGone = { nav.navigate("home") { popUpTo("home") { inclusive = true } } },
                onInviteLink = { title ->
                    nav.navigate("group/$groupId/link?title=${Uri.encode(title)}") { launchSingleTop = true }
                },
            ),
        )
    }
}
