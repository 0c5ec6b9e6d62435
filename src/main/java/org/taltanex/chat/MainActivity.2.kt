/*
 * Builds the app's navigation graph, which walks a new user through the onboarding screens to home
 * and from there to chats, contacts, groups, devices, profile editing and calls. Each screen
 * reports user actions through callbacks, and the graph turns each callback into a navigation. One
 * OnboardingViewModel is shared by every onboarding destination, and goHome starts the core and
 * applies push settings before clearing the stack to home. Call screens exit through leaveCall,
 * which relies on safeBack so that a late or repeated end callback cannot pop an unrelated screen.
 * Group links arriving in VIEW intents are passed to GroupLinks.open.
 */
package org.taltanex.chat

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import org.taltanex.chat.core.isGroupLink
import org.taltanex.chat.notify.Push
import org.taltanex.chat.ui.call.CallActiveScreen
import org.taltanex.chat.ui.call.CallIncomingScreen
import org.taltanex.chat.ui.call.CallOutScreen
import org.taltanex.chat.ui.chat.ChatScreen
import org.taltanex.chat.ui.contacts.ContactScreen
import org.taltanex.chat.ui.contacts.VerifyScreen
import org.taltanex.chat.ui.devices.DevicesScreen
import org.taltanex.chat.ui.devices.LinkDeviceScreen
import org.taltanex.chat.ui.groups.GroupCreateScreen
import org.taltanex.chat.ui.groups.GroupInfoScreen
import org.taltanex.chat.ui.groups.GroupLinkScreen
import org.taltanex.chat.ui.groups.GroupLinks
import org.taltanex.chat.ui.groups.GroupScreen
import org.taltanex.chat.ui.groups.JoinLinkScreen
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.home.HomeScreen
import org.taltanex.chat.ui.onboarding.ConfirmScreen
import org.taltanex.chat.ui.onboarding.FreezingScreen
import org.taltanex.chat.ui.onboarding.HaveAccountScreen
import org.taltanex.chat.ui.onboarding.LicenceScreen
import org.taltanex.chat.ui.onboarding.LinkScreen
import org.taltanex.chat.ui.onboarding.NotificationsScreen
import org.taltanex.chat.ui.onboarding.OnboardingViewModel
import org.taltanex.chat.ui.onboarding.PinScreen
import org.taltanex.chat.ui.onboarding.RecoverScreen
import org.taltanex.chat.ui.onboarding.UsernameScreen
import org.taltanex.chat.ui.onboarding.WelcomeScreen
import org.taltanex.chat.ui.onboarding.WordsScreen
import org.taltanex.chat.ui.profile.ProfileEditScreen

// Routes that are part of the onboarding flow.
private val ONBOARDING = setOf(
    "welcome", "have-account", "username", "licence", "freezing", "words",
    "confirm", "pin", "notifications", "recover", "link",
)

/** Route of an outgoing call to [peer]. */
private fun callRoute(peer: ByteArray, video: Boolean) =
    "call/out/${hex(peer)}?video=${if (video) 1 else 0}"

/** Pops [entry] only if it is the current entry and something lies beneath it. */
fun NavHostController.safeBack(entry: NavBackStackEntry): Boolean {
    // Comparing entry ids rather than routes means a second copy of the same route on top is not
    // mistaken for this entry; for example, a second back tap after the first pop already ran
    // returns false instead of popping the screen below.
    val current = currentBackStackEntry

    // Another navigation already replaced this entry, or there is nothing to go back to.
    if (current?.id != entry.id || previousBackStackEntry == null) return false

    // The caller receives popBackStack's own result, so true means an entry was actually removed.
    return popBackStack()
}

/**
 * Leaves the call screen at [entry] if it is still current: back when possible, otherwise to home
 * with the back stack cleared.
 */
private fun NavHostController.leaveCall(entry: NavBackStackEntry) {
    // This check repeats the one in safeBack because safeBack also returns false for a stale
    // entry, and without it a late onEnd would wrongly fall through to the home navigation.
    if (currentBackStackEntry?.id != entry.id) return

    // At this point a false result can only mean the call screen is current with nothing beneath
    // it, such as when it was the first entry.
    if (!safeBack(entry)) {
        navigate("home") {
            // popUpTo(0) clears the whole back stack, so home is left as the only entry.
            popUpTo(0)
        }
    }
}

/**
 * Opens the group link carried by a VIEW intent; anything else is ignored.
 */
private fun openGroupLink(intent: android.content.Intent?) {
    // A null intent also returns here, because the safe call yields null, which never equals
    // ACTION_VIEW.
    if (intent?.action != Intent.ACTION_VIEW) return

    // dataString is null when the intent carries no data URI, and that case is ignored.
    val uri = intent.dataString ?: return

    // Only links that isGroupLink accepts are opened; any other URI is dropped without feedback.
    when (uri.isGroupLink()) {
        true -> GroupLinks.open(uri)
        false -> {}
    }
}

/**
 * start picks the first destination, and vm is shared so that values entered on one onboarding
 * screen stay visible on the later ones.
 */
@Composable
private fun AppNav(nav: NavHostController, vm: OnboardingViewModel, start: String) {
    // Starts the core, applies the push settings and replaces the back stack with home.
    fun goHome() {
        // The core is started before push settings are applied and before home is shown.
        vm.startCore()
        Push.apply(nav.context)
        nav.navigate("home") { popUpTo(0) }
    }

    // start must match one of the route strings declared below, or NavHost has no destination to
    // show.
    NavHost(navController = nav, startDestination = start) {
        composable("welcome") {
            WelcomeScreen(
                onCreate = { nav.navigate("username") },
                onHaveAccount = { nav.navigate("have-account") },
            )
        }

        composable("have-account") {
            HaveAccountScreen(
                onKeepOnThisPhone = { nav.navigate("freezing") },
                onUseAnotherDevice = { nav.navigate("recover") },
                onBack = { nav.navigate("welcome") },
            )
        }

        // confirmUsername runs before the navigation to licence.
        composable("username") {
            UsernameScreen(
                vm = vm,
                onBack = { nav.navigate("welcome") },
                onNext = {
                    vm.confirmUsername()
                    nav.navigate("licence")
                },
            )
        }

        // Licence has three exits: skip jumps straight to words without passing through freezing,
        // while frozen and next both lead to freezing, and only next calls onLicenceReady.
        composable("licence") {
            LicenceScreen(
                vm = vm,
                onBack = { nav.navigate("username") },
                onSkip = {
                    vm.skipLicence()
                    nav.navigate("words")
                },
                onFrozen = { nav.navigate("freezing") },
                onNext = {
                    vm.onLicenceReady()
                    nav.navigate("freezing")
                },
            )
        }

        // createAccount reports back through callbacks: onReady moves on to words, while a busy
        // server calls fixUsername and sends the user back to pick a username.
        composable("freezing") {
            FreezingScreen(
                vm = vm,
                onBack = { nav.navigate("licence") },
                onNext = {
                    vm.createAccount(
                        onReady = { nav.navigate("words") },
                        onServerBusy = {
                            vm.fixUsername()
                            nav.navigate("username")
                        },
                    )
                },
            )
        }

        composable("words") {
            WordsScreen(
                vm = vm,
                onBack = { nav.navigate("freezing") },
                onNext = {
                    nav.navigate("confirm")
                },
            )
        }

        // Confirm offers no back action, so the only way forward is the pin screen.
        composable("confirm") {
            ConfirmScreen(
                vm = vm,
                onNext = { nav.navigate("pin") },
            )
        }

        composable("pin") {
            PinScreen(
                vm = vm,
                onBack = { nav.navigate("confirm") },
                onDone = { nav.navigate("notifications") },
            )
        }

        // Link is the last onboarding step and leaves through goHome.
        composable("notifications") {
            NotificationsScreen(vm = vm, onNext = { nav.navigate("link") })
        }

        // The back action goes through safeBack, so it does nothing when recover is the bottom
        // entry or has already been replaced.
        composable("recover") { entry ->
            RecoverScreen(
                vm = vm,
                onDone = ::goHome,
                onBack = { nav.safeBack(entry) },
            )
        }

        composable("link") {
            LinkScreen(
                vm = vm,
                onHome = ::goHome,
            )
        }

        // ---- post-onboarding -----------------------------------------------------------------
        composable("home") {
            // The name is URI-encoded because it travels in the query string; for example, "A&B"
            // becomes "A%26B" and is not split into another argument.
            HomeScreen(
                onOpenChat = { peerHex, name ->
                    nav.navigate("chat/${peerHex}?name=${Uri.encode(name)}")
                },
                onOpenProfile = { nav.navigate("profile/edit") },
                onOpenContact = { peerHex -> nav.navigate("contact/$peerHex") },
                onOpenDevices = { nav.navigate("devices") },
                onNewGroup = { nav.navigate("group-new") },
                onOpenGroup = { id -> nav.navigate("group/$id") },
            )
        }

        // A missing argument becomes an empty string through orEmpty instead of null.
        composable("chat/{peer}?name={name}") { entry ->
            val peerHex = entry.arguments?.getString("peer").orEmpty()

            // The call route encodes the peer as hex and video as 1 or 0, which the call/out
            // destination reads back.
            ChatScreen(
                peerHex = peerHex,
                name = entry.arguments?.getString("name").orEmpty(),
                onBack = { nav.safeBack(entry) },
                onOpenContact = { nav.navigate("contact/$peerHex") },
                onCall = { peer, video -> nav.navigate(callRoute(peer, video)) },
            )
        }

        // onMessage opens the chat with an empty name and pops up to home, so back from that chat
        // returns to home rather than to this contact.
        composable("contact/{peer}") { entry ->
            val peerHex = entry.arguments?.getString("peer").orEmpty()

            ContactScreen(
                peerHex = peerHex,
                onBack = { nav.popBackStack() },
                onMessage = { key -> nav.navigate("chat/$key?name=") { popUpTo("home") } },
                onVerify = { nav.navigate("verify/$peerHex") },
            )
        }

        // Both back and a completed verification simply pop back to the previous screen.
        composable("verify/{peer}") { entry ->
            VerifyScreen(
                peerHex = entry.arguments?.getString("peer").orEmpty(),
                onBack = { nav.popBackStack() },
                onVerified = { nav.popBackStack() },
            )
        }

        composable("link-device") {
            LinkDeviceScreen(
                onBack = { nav.popBackStack() },
                onDone = { nav.popBackStack() },
            )
        }

        composable("devices") {
            DevicesScreen(
                cancel = { nav.popBackStack() },
                onLinkThisDevice = { nav.navigate("link-device") },
            )
        }

        // The new group's raw id is hex-encoded to form the group route.
        composable("group-new") {
            GroupCreateScreen(
                onBack = { nav.popBackStack() },
                onCreated = { id ->
                    nav.navigate("group/${hex(id)}") {
                        // Popping up to home removes group-new from the stack, so back from the
                        // new group returns to home.
                        popUpTo("home")
                    }
                },
            )
        }

        composable("group/{id}") { entry ->
            val groupId = entry.arguments?.getString("id").orEmpty()

            GroupScreen(
                groupId = groupId,
                onBack = { nav.popBackStack() },
                onOpenInfo = { nav.navigate("group/$groupId/info") },
            )
        }

        // onLeft pops everything above home while keeping home, so no screen of the left group
        // stays reachable.
        composable("group/{id}/info") { entry ->
            val groupId = entry.arguments?.getString("id").orEmpty()

            // The share title is URI-encoded for the same reason as the chat name.
            GroupInfoScreen(
                groupId = groupId,
                onBack = { nav.popBackStack() },
                onLeft = { nav.popBackStack("home", inclusive = false) },
                onShareLink = { title -> nav.navigate("group/$groupId/link?title=${Uri.encode(title)}") },
            )
        }

        composable("group/{id}/link?title={title}") { entry ->
            GroupLinkScreen(
                groupId = entry.arguments?.getString("id").orEmpty(),
                title = entry.arguments?.getString("title").orEmpty(),
                onBack = { nav.popBackStack() },
            )
        }

        // The url argument carries the link to join and is empty when it is absent.
        composable("join-link?url={url}") { entry ->
            JoinLinkScreen(
                link = entry.arguments?.getString("url").orEmpty(),
                onJoined = { id ->
                    nav.navigate("group/$id") {
                        // As with a newly created group, the join screen is removed, so back from
                        // the joined group returns to home.
                        popUpTo("home")
                    }
                },
                onBack = { nav.popBackStack() },
            )
        }

        composable("profile/edit") {
            ProfileEditScreen(
                onBack = { nav.popBackStack() },
            )
        }

        // -- calls: leaving a call screen never leaves a dead call screen on the stack ----------
        composable("call/out/{peer}?video={video}") { call ->
            CallOutScreen(
                peerHex = call.arguments?.getString("peer").orEmpty(),
                video = call.arguments?.getString("video") == "1",
                onEnd = { nav.leaveCall(call) },
            )
        }

        // Only the exact string "1" accepts the call; a missing or different value gives false.
        composable("call/incoming?accept={accept}") { call ->
            CallIncomingScreen(
                accept = call.arguments?.getString("accept") == "1",
                onEnd = { nav.leaveCall(call) },
                onAnswered = {
                    nav.navigate("call/active") {
                        // Removing the incoming screen inclusively means that ending the active
                        // call goes to whatever lay beneath the incoming screen, not back to it.
                        popUpTo(call.destination.id) { inclusive = true }
                    }
                },
            )
        }

        // The active call screen has no arguments and relies on leaveCall for every exit.
        composable("call/active") { call ->
            CallActiveScreen(
                onEnd = { nav.leaveCall(call) },
            )
        }
    }
}
