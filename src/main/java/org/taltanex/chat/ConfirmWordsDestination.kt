/*
 * Renders the recovery-word confirmation screen from the view model and routes its two outcomes: a
 * confirmation goes on to the pin route, and back goes through safeBack with this entry.
 */
package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.onboarding.ConfirmWordsScreen
import org.taltanex.chat.ui.onboarding.OnboardingViewModel

class ConfirmWordsDestination(
    private val vm: OnboardingViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val words = vm.recoveryWords
        ConfirmWordsScreen(
            words = words,
            onConfirmed = {
                vm.forgetWords()
                nav.navigate("pin") { popUpTo(0) }
            },
            onBack = { nav.safeBack(entry) },
        )
    }
}
