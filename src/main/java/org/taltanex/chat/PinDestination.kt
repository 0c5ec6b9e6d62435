/*
 * Renders the pin screen with the view model and, once the screen reports done, moves on to the
 * notifications route.
 */
package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.onboarding.OnboardingViewModel
import org.taltanex.chat.ui.onboarding.PinScreen

class PinDestination(
    private val vm: OnboardingViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        PinScreen(
            vm = vm,
            onDone = {
                nav.navigate("notifications") {
                    // The pop target is destination id 0 rather than a route name, and the pop is
                    // applied before notifications is pushed.
                    popUpTo(0)
                }
            },
        )
    }

}
