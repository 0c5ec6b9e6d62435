/*
 * Turns the account-choice screen's callbacks into navigation: connecting a key opens the "link"
 * route, seed recovery opens "recover", and back pops via safeBack.
 */
package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.onboarding.HaveAccountScreen

/** "I already have an account": link an existing account or recover one. */
class HaveAccountRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back hands this screen's own entry to safeBack.
        HaveAccountScreen(
            onConnectKey = { nav.navigate("link") },
            onRecoverSeed = { nav.navigate("recover") },
            onBack = { nav.safeBack(entry) },
        )
    }
}
