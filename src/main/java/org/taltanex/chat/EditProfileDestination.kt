/*
 * Hosts the profile editor as a navigation destination, and its back action hands this entry to
 * safeBack instead of popping the controller directly.
 */
package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.settings.EditProfileScreen

@Composable
fun AnimatedContentScope.EditProfileDestination(entry: NavBackStackEntry, nav: NavHostController) {
    EditProfileScreen(onBack = { nav.safeBack(entry) })
}
