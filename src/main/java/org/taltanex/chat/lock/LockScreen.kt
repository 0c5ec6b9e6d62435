/*
 * Builds the app lock cover and starts unlocking from it. LockScreen opens a secure, full-screen
 * dialog that calls onLeave on back press, and LockContent inside it draws the message and a
 * single button. LockContent takes LockAuth from a composition local and shows either an Unlock
 * button or a link to the security settings, depending on whether the phone has a screen lock. The
 * unlock function clears the last error, cancels a prompt that AppLock marks as in progress, and
 * then asks LockAuth to authenticate. Success calls AppLock.unlock, and an error message is shown
 * below the text.
 */
package org.taltanex.chat.lock

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.taltanex.chat.ui.components.FullScreenDialogWindow
import org.taltanex.chat.ui.components.IceBackground
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.Snowflake
import org.taltanex.chat.ui.theme.Ice

/**
 * Full-screen cover shown while the app lock is engaged. It lives in its own dialog window,
 * marked secure, and unlocking goes through the system credential prompt.
 */
@Composable
fun LockScreen(callLive: Boolean, onLeave: () -> Unit) {
    // Back press is the only way to dismiss the dialog, because outside clicks are turned off, and
    // it hands control to onLeave. With usePlatformDefaultWidth set to false, the window can span
    // the whole screen instead of the platform dialog width.
    Dialog(
        onDismissRequest = onLeave,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            // Keeps the lock screen out of screenshots and the recents thumbnail.
            securePolicy = SecureFlagPolicy.SecureOn,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        FullScreenDialogWindow()
        val view = LocalView.current
        // SideEffect runs after every successful recomposition, so the dim and animation settings
        // are applied again each time. If the view's parent is not a DialogWindowProvider, the
        // block returns without changing anything.
        SideEffect {
            // No dimming behind the dialog and no window animations.
            val window = (view.parent as? DialogWindowProvider)?.window ?: return@SideEffect
            window.setDimAmount(0f)
            window.setWindowAnimations(0)
        }
        LockContent(callLive)
    }
    // Cancel a pending prompt if the cover goes away while the app is still locked.
    val lockAuth = LocalLockAuth.current
    // Keyed on lockAuth, so onDispose also runs when the LockAuth instance changes, not only when
    // the cover leaves composition. With a null lockAuth, nothing is cancelled.
    DisposableEffect(lockAuth) { onDispose { if (AppLock.locked.value) lockAuth?.cancel() } }
}

@Composable
private fun LockContent(callLive: Boolean) {
    val auth = LocalLockAuth.current
    val context = LocalContext.current
    // Holds the latest failure message. A null value hides the error line, and unlock resets it to
    // null at the start of each attempt.
    val error = remember { mutableStateOf<String?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // currentStateAsState turns lifecycle changes into recompositions, so resumed flips between
    // true and false as the screen is left and reentered.
    val lifecycleState = lifecycleOwner.lifecycle.currentStateAsState().value
    val resumed = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // Re-checked whenever the resumed state changes, so a screen lock set in the system
    // settings is picked up on return.
    val noScreenLock = remember(resumed) { auth?.hasScreenLock() == false }
    val scope = rememberCoroutineScope()

    IceBackground(crack = true, crackOpacity = 0.15f) {
        Column(
            // Keep the content clear of the system bars.
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(start = 32.dp, end = 32.dp, bottom = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The weight(1f) makes this column take all leftover height, which centres the text
            // block and pushes the button to the bottom, above the 48dp padding.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Snowflake(
                    size = 88.dp,
                    color = Ice.soft,
                    glow = true,
                )
                Spacer(Modifier.height(32.dp))
                Text(
                    text = "FROZEN CHAT",
                    color = Ice.text,
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        fontSize = 36.sp,
                        fontWeight = FontWeight.ExtraLight,
                        letterSpacing = 0.35.em,
                        lineHeight = 40.sp,
                    ),
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "LOCKED",
                    color = Ice.soft,
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 0.3.em,
                        lineHeight = 16.sp,
                    ),
                )
                Spacer(Modifier.height(32.dp))
                // The wording follows the same noScreenLock flag that picks the button below, so
                // the text and the action always match.
                Text(
                    text = if (noScreenLock) {
                        "Frozen Chat is locked, but your phone no longer has a screen lock. " +
                            "Set a PIN, pattern or password in your phone's settings, then " +
                            "come back to unlock."
                    } else {
                        "Frozen Chat is locked. Use your fingerprint, face or phone PIN to " +
                            "open it."
                    },
                    color = Ice.dim,
                    fontSize = 14.sp,
                    lineHeight = 22.75.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.widthIn(max = 260.dp),
                )
                // The spacer and the error text are composed only while error holds a message.
                error.value?.let { failure ->
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = failure,
                        color = Ice.danger,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.widthIn(max = 260.dp),
                    )
                }
            }
            if (noScreenLock) {
                IceButton(
                    text = "Open phone settings",
                    // A failure to open the settings screen is ignored.
                    onClick = {
                        runCatching {
                            context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                        }
                    },
                    kind = IceButtonKind.Ghost,
                )
            } else {
                // The remembered scope ties the unlock coroutine to LockContent, so the coroutine
                // is cancelled if this content leaves composition.
                IceButton(
                    text = "Unlock",
                    onClick = { unlock(scope, error, auth) },
                    icon = IceIcons.lock,
                )
            }
        }
    }
}

/**
 * Runs one unlock attempt. The prompt's result is reported through a callback, so error is written
 * later, from that callback, and not by this function's return.
 */
private fun unlock(scope: CoroutineScope, error: MutableState<String?>, auth: LockAuth?) {
    // Clearing the error first makes a stale message disappear as soon as a new attempt begins.
    error.value = null
    scope.launch {
        // If a prompt is already showing, cancel it and give it a moment to close before
        // opening a new one.
        if (AppLock.authenticating) {
            auth?.cancel()
            // The flag is reset here, so a second tap does not cancel the prompt that this call is
            // about to open.
            AppLock.authenticating = false
            // The delay suspends only this coroutine, and the UI stays responsive while the old
            // prompt closes.
            delay(300)
        }
        // With a null auth, no prompt is shown and the attempt ends with only the error cleared.
        auth?.authenticate("Unlock Frozen Chat", null) { outcome ->
            when (outcome) {
                // A successful prompt changes state only through AppLock.unlock. Nothing on this
                // screen is changed directly.
                LockAuth.Result.Success -> AppLock.unlock()
                // A cancelled prompt shows no error.
                LockAuth.Result.Cancelled -> Unit
                is LockAuth.Result.Error -> error.value = outcome.message
            }
        }
    }
}
