package org.taltanex.chat

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalFocusManager
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.taltanex.chat.call.CallPhase
import org.taltanex.chat.core.IceEvent
import org.taltanex.chat.core.isGroupLink
import org.taltanex.chat.lock.AppLock
import org.taltanex.chat.lock.LockAuth
import org.taltanex.chat.lock.rememberLockedLifecycleOwner
import org.taltanex.chat.notify.Foreground
import org.taltanex.chat.notify.Push
import org.taltanex.chat.ui.chats.ClockStyle
import org.taltanex.chat.ui.chats.SecureScreen
import org.taltanex.chat.ui.groups.GroupLinks
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.onboarding.OnboardingViewModel
import org.taltanex.chat.ui.onboarding.Routes
import org.taltanex.chat.ui.settings.AppPrefs
import org.taltanex.chat.ui.theme.IceTheme

/** Single-Activity host: Compose UI, in-call PiP, app lock, screenshot security, foreground. */
class MainActivity : FragmentActivity() {

    private val onboarding: OnboardingViewModel by viewModels()

    private lateinit var lockAuth: LockAuth

    // Whether the activity is currently shown in picture-in-picture.
    private val pipMode = MutableStateFlow(false)

    // Mirrors the call state for onUserLeaveHint: home/Recents should go native PiP during a
    // live VIDEO call.
    private var pipEligible = false

    /**
     * replay = 1 keeps the last target, so a tryEmit from onCreate before setContent starts
     * collecting still reaches the collector. The extra buffer lets tryEmit succeed without
     * suspending while a collector is busy.
     */
    internal val openCall = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 4)
    internal val openFromNotification = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 4)

    // Set while paused below Android 13 with app lock on, so the Recents thumbnail is covered;
    // cleared again in onResume.
    private var hideThumbnail = false

    /** Single source of truth for `FLAG_SECURE`: set while screenshot security is on, the app is
     *  locked, the pre-13 thumbnail is hidden, or any screen holds it via [SecureScreen]. */
    internal fun applySecureFlag() {
        // Any single reason keeps the flag on. It is cleared only when none holds, so one caller
        // turning its reason off cannot drop another's protection.
        val wanted = AppPrefs.of(this).screenSecurity.value || AppLock.locked.value ||
            hideThumbnail || SecureScreen.holds.value > 0
        if (wanted) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    private fun pipParams(auto: Boolean): PictureInPictureParams {
        val b = PictureInPictureParams.Builder().setAspectRatio(Rational(9, 16))
        // setAutoEnterEnabled exists only from API 31; older devices enter PiP manually in
        // onUserLeaveHint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setAutoEnterEnabled(auto)
        return b.build()
    }

    /** Gate native PiP to a foreground video call (on 31+ via params; <31 in onUserLeaveHint). */
    internal fun setPipEligible(on: Boolean) {
        // Recorded even without PiP support, because onUserLeaveHint reads it.
        pipEligible = on
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Best effort: failures to update the params are ignored.
            runCatching { setPictureInPictureParams(pipParams(on)) }
        }
    }

    // Pre-31 has no auto-enter, so PiP is entered here when the user leaves during a video call.
    @Suppress("DEPRECATION")
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Skipped on 31+, where auto-enter from the params already handles leaving; entering here
        // as well would duplicate that.
        if (pipEligible && Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        ) runCatching { enterPictureInPictureMode(pipParams(false)) }
    }

    // Publishes the PiP state to the UI.
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        pipMode.value = isInPictureInPictureMode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind the system bars.
        enableEdgeToEdge()
        lockAuth = LockAuth(this)
        val prefs = AppPrefs.of(this)
        lifecycleScope.launch {
            ScreenSecurityWatcher(prefs, this@MainActivity).run()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            lifecycleScope.launch {
                // Android 13+ can hide the Recents thumbnail directly while app lock is on.
                AppLockWatcher(prefs, this@MainActivity).run()
            }
        }
        lifecycleScope.launch {
            (application as IceChatApp).core.calls.state.collect(CallWindowCollector(this@MainActivity))
        }
        val app = application as IceChatApp
        // Decided once per activity creation; creating an account later does not change the start
        // destination.
        val start = if (app.core.hasAccount) "home" else "welcome"

        setContent {
            val nav = rememberNavController()
            // Track the open conversation for notification clearing.
            DisposableEffect(nav) {
                val listener = NavController.OnDestinationChangedListener { _, dest, args ->
                    val peer = when (dest.route) {
                        "chat/{peer}?name={name}" -> args?.getString("peer")
                        "group/{id}" -> args?.getString("id")
                        else -> null
                    }
                    // Assigned even when null, so leaving a conversation stops it counting as
                    // open.
                    Foreground.openChat = peer
                    // The conversation is on screen: keep its notification out of the bar.
                    peer?.let { app.core.clearNotification(it) }
                }
                nav.addOnDestinationChangedListener(listener)
                onDispose { nav.removeOnDestinationChangedListener(listener) }
            }
            // Live intents (notification tap / call notification).
            LaunchedEffect(Unit) {
                OpenFromNotificationWatcher(this@MainActivity, nav).run()
            }
            LaunchedEffect(Unit) {
                OpenCallWatcher(this@MainActivity, nav).run()
            }
            // An incoming call while the app is open shows the ringing screen.
            LaunchedEffect(Unit) {
                ShowIncomingWatcher(this@MainActivity, nav).run()
            }
            // Signed out (this device unlinked, or removed from another): back to welcome with the
            // back stack cleared, as a cold start without an account. The core raises events on
            // its own thread; navigation runs on the main one.
            LaunchedEffect(Unit) {
                app.core.events.collect {
                    if (it is IceEvent.SignedOut) withContext(Dispatchers.Main) { nav.navigate(Routes.WELCOME) { popUpTo(0) } }
                }
            }
            // Leave the call screen once the call is over.
            LaunchedEffect(Unit) {
                app.core.calls.state.collect { current ->
                    val onCallRoute = nav.currentDestination?.route?.startsWith("call/") == true
                    // Pops only when a call route is showing, so a call ending while elsewhere
                    // leaves the back stack alone.
                    if (current == null && onCallRoute) nav.popBackStack()
                }
            }
            val locked by AppLock.locked.collectAsState()
            val call by app.core.calls.state.collectAsState()
            val entry by nav.currentBackStackEntryAsState()
            val pendingLink by GroupLinks.pending.collectAsState()
            val route = entry?.destination?.route
            // Keyed on route too, so an invite that arrived early is retried once home is reached.
            LaunchedEffect(pendingLink, route) {
                val link = pendingLink ?: return@LaunchedEffect
                // Wait until an account exists and the home screen is up before opening an invite.
                if (route != "home" || !app.core.hasAccount) return@LaunchedEffect
                // Cleared before navigating so the same link opens only once.
                GroupLinks.pending.value = null
                // Encoded so characters such as ? or & in the link cannot break the route's query.
                nav.navigate("join-link?url=${Uri.encode(link)}") { launchSingleTop = true }
            }
            // True while the call screen is showing.
            val onCallScreen = entry?.destination?.route?.startsWith("call/") == true
            // The lock screen never covers the call screen.
            val showLock = locked && !onCallScreen
            val inPip by pipMode.collectAsState()
            // The in-app call bar is hidden while the call screen, the lock screen or PiP is
            // showing, e.g. a call on the chat list with the app unlocked shows it.
            val barCall = call?.takeIf { !onCallScreen && !showLock && !inPip }
            // Only a connected video call on call/active qualifies; an incoming or audio-only call
            // never enters PiP.
            val pipEligible = call?.let { it.video && it.phase == CallPhase.Connected } == true &&
                entry?.destination?.route == "call/active"
            LaunchedEffect(pipEligible) {
                PipEligibilityUpdater(this@MainActivity, pipEligible).run()
            }
            val keyboard by prefs.incognitoKeyboard.collectAsState()
            val focus = LocalFocusManager.current
            // While locked, drop focus (and with it the IME) from whatever was being edited.
            LaunchedEffect(showLock) {
                // force = true drops focus even if the focused field would refuse it.
                if (showLock) focus.clearFocus(force = true)
            }
            val navLifecycle = rememberLockedLifecycleOwner(showLock)

            fun openCallScreen() {
                // No live call makes this a no-op.
                val c = call ?: return
                nav.navigate(if (c.phase == CallPhase.Incoming) "call/incoming" else "call/active") {
                    launchSingleTop = true
                }
            }

            IceTheme {
                MainContent(
                    nav = nav,
                    start = start,
                    showLock = showLock,
                    barCall = barCall,
                    inPip = inPip,
                    incognitoKeyboard = keyboard,
                    navLifecycle = navLifecycle,
                    onboarding = onboarding,
                    lockAuth = lockAuth,
                    onOpenCall = { openCallScreen() },
                )
            }
        }
        // Cold start carrying a target conversation, group link or call.
        intent?.getStringExtra("org.taltanex.chat.PEER")?.let { openFromNotification.tryEmit(it) }
        // Any intent data string is taken as a group link and parked until the UI can open it.
        openGroupLink(intent)
        intent?.getStringExtra("org.taltanex.chat.CALL")?.let { openCall.tryEmit(it) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra("org.taltanex.chat.PEER")?.let { openFromNotification.tryEmit(it) }
        openGroupLink(intent)
        intent.getStringExtra("org.taltanex.chat.CALL")?.let { openCall.tryEmit(it) }
    }

    override fun onPause() {
        super.onPause()
        // Cleared before the call manager is told the app is hidden, so anything it triggers sees
        // the app as not visible.
        Foreground.visible = false
        (application as IceChatApp).core.calls.onAppHidden()
        // Below 13 the Recents thumbnail can only be hidden with FLAG_SECURE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
            AppPrefs.of(this).appLock.value) {
            hideThumbnail = true
            // Applied during onPause so FLAG_SECURE is already set when the thumbnail is taken.
            applySecureFlag()
        }
    }

    override fun onResume() {
        super.onResume()
        ClockStyle.refresh(this)
        // The thumbnail was hidden on the way out; lift that again now.
        if (hideThumbnail) {
            hideThumbnail = false
            applySecureFlag()
        }
        Foreground.visible = true
        // Resuming straight into a conversation: drop its notification. Skipped while locked.
        if (!AppLock.locked.value) Foreground.openChat?.let { (application as IceChatApp).core.clearNotification(it) }
        // Resume an existing session; reconnect if it is already running.
        val core = (application as IceChatApp).core
        // start() returning false means the session is already running, so only the connection is
        // refreshed.
        if (!core.start()) core.client.reconnect()
    }
}

/**
 * Opens the group link carried by a VIEW intent; anything else is ignored.
 */
private fun openGroupLink(intent: android.content.Intent?) {
    // A null intent or any other action is ignored.
    if (intent?.action != Intent.ACTION_VIEW) return

    // A VIEW intent without data has nothing to open.
    val uri = intent.dataString ?: return

    // Links that are not group links are dropped without any navigation.
    when (isGroupLink(uri)) {
        true -> GroupLinks.open(uri)
        false -> {}
    }
}

/** Route of an outgoing call to [peer]. */
internal fun callRoute(peer: ByteArray, video: Boolean) =
    "call/out/${peer.hex()}?video=${if (video) 1 else 0}"

/** Pops [entry] only if it is the current entry and something lies beneath it. */
fun NavHostController.safeBack(entry: NavBackStackEntry): Boolean {
    // Comparing entry ids keeps a stale callback, such as a second tap after another navigation,
    // from popping a screen it does not own.
    val current = currentBackStackEntry

    // Another navigation already replaced this entry, or there is nothing to go back to.
    if (current?.id != entry.id || previousBackStackEntry == null) return false

    // A previous entry exists at this point, so this pops exactly the entry passed in.
    return popBackStack()
}

/**
 * Leaves the call screen at [entry] if it is still current: back when possible, otherwise to home
 * with the back stack cleared.
 */
internal fun NavHostController.leaveCall(entry: NavBackStackEntry) {
    // safeBack returns false both for a stale entry and for an empty stack beneath, so this check
    // is what stops a stale call screen from sending the app home.
    if (currentBackStackEntry?.id != entry.id) return

    // Falls through to home only when the call screen is current and is the sole entry, as when a
    // call was the start destination.
    if (!safeBack(entry)) {
        navigate("home") {
            // Clears the back stack, so back from this home does not return to the ended call.
            popUpTo(0)
        }
    }
}

/** Starts the core, applies the push settings and replaces the back stack with home. */
internal fun goHome(vm: OnboardingViewModel, nav: NavHostController) {
    // goHome is shared by the exits from onboarding: notifications, recover and link.
    vm.startCore()
    Push.apply(nav.context)
    // Clearing the stack means back from home cannot return into onboarding.
    nav.navigate("home") { popUpTo(0) }
}
