/*
 * Renders the notifications screen. When it reports done, goHome receives the view model and the
 * navigation controller, and this destination takes no other action of its own.
 */
package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.onboarding.NotificationsScreen
import org.taltanex.chat.ui.onboarding.OnboardingViewModel

class NotificationsDestination(
    private val vm: OnboardingViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        NotificationsScreen(onDone = { goHome(vm, nav) })
    }

}
