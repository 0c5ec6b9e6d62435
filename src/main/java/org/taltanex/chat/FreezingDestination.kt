/*
 * Renders the freezing screen with the view model. When it reports frozen, navigation moves on to
 * the words route. Its back callback pops to whatever destination it names, keeping that
 * destination on the stack.
 */
package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.onboarding.FreezingScreen
import org.taltanex.chat.ui.onboarding.OnboardingViewModel

class FreezingDestination(
    private val vm: OnboardingViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        FreezingScreen(
            vm = vm,
            onFrozen = {
                nav.navigate("words") {
                    // The inclusive pop removes welcome and everything above it, so back from
                    // words cannot return to any of those screens.
                    popUpTo("welcome") { inclusive = true }
                }
            },
            onBack = { back -> nav.popBackStack(back, false) },
        )
    }

}
