package org.taltanex.chat

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import org.taltanex.chat.call.CallUi
import org.taltanex.chat.lock.LocalLockAuth
import org.taltanex.chat.lock.LockAuth
import org.taltanex.chat.lock.LockScreen
import org.taltanex.chat.ui.calls.CurrentCallBar
import org.taltanex.chat.ui.calls.FloatingCallVideo
import org.taltanex.chat.ui.calls.PictureInPictureCall
import org.taltanex.chat.ui.components.IncognitoKeyboard
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.onboarding.OnboardingViewModel
import org.taltanex.chat.ui.onboarding.RecoverScreen
import org.taltanex.chat.ui.onboarding.Routes
import org.taltanex.chat.ui.onboarding.WelcomeScreen

/**
 * The activity's content: the navigation graph over the `*Destination` / `*Route` classes, held
 * behind the lock screen while [showLock], with the incognito keyboard over every text input.
 */
@Composable
fun MainContent(
    nav: NavHostController,
    start: String,
    showLock: Boolean,
    barCall: CallUi?,
    inPip: Boolean,
    incognitoKeyboard: Boolean,
    navLifecycle: LifecycleOwner,
    onboarding: OnboardingViewModel,
    lockAuth: LockAuth,
    onOpenCall: () -> Unit,
) {
    val activity = LocalContext.current as? Activity
    val call by core().calls.state.collectAsState()
    CompositionLocalProvider(LocalLockAuth provides lockAuth) {
        IncognitoKeyboard(incognitoKeyboard) {
            Column(Modifier.fillMaxSize()) {
                // A live call away from its screen shows the call bar above every screen.
                barCall?.let { CurrentCallBar(it, onOpen = onOpenCall) }
                // Behind the lock the screens stay composed, but nothing there resumes.
                CompositionLocalProvider(LocalLifecycleOwner provides navLifecycle) {
                    NavHost(
                        navController = nav, startDestination = start,
                        // Under the call bar, the screens leave the status bar to it.
                        modifier = Modifier.weight(1f)
                            .then(if (barCall != null) Modifier.consumeWindowInsets(WindowInsets.statusBars) else Modifier),
                    ) {
                        composable(Routes.WELCOME) {
                            WelcomeScreen(
                                onCreate = { nav.navigate(Routes.USERNAME) },
                                onHaveAccount = { nav.navigate(Routes.HAVE_ACCOUNT) },
                            )
                        }
                        composable(Routes.HAVE_ACCOUNT) { HaveAccountRoute(nav)(this, it) }
                        composable(Routes.USERNAME) { UsernameDestination(onboarding, it, nav) }
                        composable(Routes.LICENCE) { LicenceDestination(onboarding, nav)(this, it) }
                        composable(Routes.FREEZING) { FreezingDestination(onboarding, nav)(this, it) }
                        composable(Routes.WORDS) { RecoveryWordsDestination(onboarding, nav)(this, it) }
                        composable(Routes.CONFIRM) { ConfirmWordsDestination(onboarding, nav)(this, it) }
                        composable(Routes.PIN) { PinDestination(onboarding, nav)(this, it) }
                        composable(Routes.NOTIFICATIONS) { NotificationsDestination(onboarding, nav)(this, it) }
                        // safeBack makes back a no-op when recover is the only entry.
                        composable(Routes.RECOVER) { entry ->
                            RecoverScreen(
                                vm = onboarding,
                                onDone = { goHome(onboarding, nav) },
                                onBack = { nav.safeBack(entry) },
                            )
                        }
                        composable(Routes.LINK) { with(AppNavLinkDestination(onboarding, nav)) { invoke(it) } }
                        composable(Routes.HOME) { with(AppNavShellDestination(nav)) { invoke(it) } }
                        composable(
                            "chat/{peer}?name={name}",
                            listOf(navArgument("name") { nullable = true; defaultValue = null }),
                        ) { with(AppNavConversationDestination(nav)) { invoke(it) } }
                        composable("group/{id}") { ConversationRoute(nav)(this, it) }
                        composable("contact/{peer}") { ContactProfileDestination(nav)(this, it) }
                        composable("verify/{peer}") { VerifyDestination(nav)(this, it) }
                        composable("group-new") { NewGroupDestination(nav)(this, it) }
                        composable("group/{id}/info") { GroupInfoRoute(nav)(this, it) }
                        composable("group/{id}/link?title={title}") { InviteLinkRoute(nav)(this, it) }
                        composable("join-link?url={url}") { JoinGroupLinkDestination(it, nav) }
                        composable("call/out/{peer}?video={video}") { StartCallDestination(it, nav) }
                        composable("call/incoming?accept={accept}") { IncomingCallDestination(it, nav) }
                        composable("call/active") { ActiveCallDestination(it, nav) }
                        composable("profile/edit") { EditProfileDestination(it, nav) }
                        composable("devices") { DevicesDestination(nav)(this, it) }
                        composable("link-device") { LinkNewDeviceDestination(nav)(this, it) }
                    }
                }
            }
            // The other side's video floats over the app while the call bar shows.
            if (barCall != null) FloatingCallVideo(onOpen = onOpenCall)
            // In picture-in-picture only the call shows.
            if (inPip) call?.let { PictureInPictureCall(it) }
            // Back on the lock screen returns to a live call (never covered by the lock), or
            // leaves the app.
            if (showLock) {
                LockScreen(
                    callLive = call != null,
                    onLeave = { if (call != null) onOpenCall() else activity?.moveTaskToBack(true) },
                )
            }
        }
    }
}
