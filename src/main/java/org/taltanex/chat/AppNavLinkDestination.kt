package org.taltanex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltanex.chat.ui.onboarding.LinkScreen
import org.taltanex.chat.ui.onboarding.OnboardingViewModel

/**
 * The `link-device` route. Receives the shared [OnboardingViewModel] plus a ready-wired
 * [appNavLinkAction]. `onDone` goes back through [safeBack].
 */
internal class AppNavLinkDestination(
    private val vm: OnboardingViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Builds the link action from the same vm and nav this screen receives, so the screen and
        // its action share one onboarding state.
        LinkScreen(vm, appNavLinkAction(vm, nav), onDone = { nav.safeBack(entry) })
    }
}

/** Where the link screen goes once this phone is linked: into the app, as after recovery. */
internal fun appNavLinkAction(vm: OnboardingViewModel, nav: NavHostController): () -> Unit = { goHome(vm, nav) }
