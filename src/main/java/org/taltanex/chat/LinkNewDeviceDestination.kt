/*
 * Shows the screen for linking a new device, whose only way out is the back callback, remembered
 * against the controller and this entry and handed to safeBack.
 */
package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.settings.LinkNewDeviceScreen

internal class LinkNewDeviceDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, entry: NavBackStackEntry,
    ) {
        val back: () -> Unit = remember(nav, entry) { { nav.safeBack(entry) } }
        LinkNewDeviceScreen(onBack = back)
    }
}
