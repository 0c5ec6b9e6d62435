/*
 * Renders the licence screen with the view model. Top-up pushes the freezing route without popping
 * anything, so licence stays below it on the back stack. Back goes through safeBack with this
 * entry.
 */
package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.onboarding.LicenceScreen
import org.taltanex.chat.ui.onboarding.OnboardingViewModel

class LicenceDestination(
    private val vm: OnboardingViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LicenceScreen(
            vm   = vm,
            onTopUp = { nav.navigate("freezing") },
            onBack = { nav.safeBack(entry) },
        )
    }
}
