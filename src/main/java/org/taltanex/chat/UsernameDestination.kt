/*
 * Hosts the onboarding username step with the shared view model and picks the next step from the
 * flag the screen reports.
 */
package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.onboarding.OnboardingViewModel
import org.taltanex.chat.ui.onboarding.UsernameScreen

@Composable
fun AnimatedContentScope.UsernameDestination(
    model: OnboardingViewModel, entry: NavBackStackEntry, nav: NavHostController,
) {
    UsernameScreen(
        model,
        onDone = { needsLicence ->
            nav.navigate(if (needsLicence) "licence" else "freezing")
        },
        onBack = { nav.safeBack(entry) },
    )
}
