/*
 * Reads the recovery words from the view model on each composition and shows them. Continuing
 * pushes the confirm route without popping, so this screen stays below it on the back stack.
 */
package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.onboarding.OnboardingViewModel
import org.taltanex.chat.ui.onboarding.RecoveryWordsScreen

class RecoveryWordsDestination(
    private val vm: OnboardingViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val words = vm.recoveryWords
        RecoveryWordsScreen(words, onContinue = { nav.navigate("confirm") })
    }
}
