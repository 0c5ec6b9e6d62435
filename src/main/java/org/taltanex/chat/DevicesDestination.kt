/*
 * Shows the linked-devices settings screen and wires its two actions. Back calls safeBack with
 * this entry, and the link action opens the "link-device" route.
 */
package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.settings.DevicesScreen

internal class DevicesDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, entry: NavBackStackEntry,
    ) {
        val back: () -> Unit = remember(nav, entry) { { nav.safeBack(entry) } }
        // Single-top launch means repeated taps while link-device is already on top add no further
        // copies to the back stack.
        val onLinkDevice = remember(nav) { { nav.navigate("link-device") { launchSingleTop = true } } }
        DevicesScreen(onBack = back, onLinkDevice = onLinkDevice)
    }
}
