/*
 * Shows a one-time modal that asks a signed-in account to type its username when the client cannot
 * report one, then checks that username with the client. UsernameConfirmPrompt works out
 * visibility from a preference flag, the app lock state and the client, and passes open and
 * onClose to UsernameConfirmModal. The modal keeps the typed text, an error message and a busy
 * flag. confirm() checks the format locally before it launches confirmUsername in a coroutine. On
 * success it clears the input, passes on the returned value and closes.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import org.taltanex.chat.core.IceException
import org.taltanex.chat.core.normalizeUsername
import org.taltanex.chat.data.Core
import org.taltanex.chat.lock.AppLock
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceInput
import org.taltanex.chat.ui.components.IceModal
import org.taltanex.chat.ui.theme.Ice

/**
 * Asks a signed-in account whose username isn't known on this device to
 * type its `@username` once. Closing the prompt records it in
 * `prefs.usernameAsked` so it isn't shown again.
 */
@Composable
fun UsernameConfirmPrompt() {
    val core = core()
    val prefs = AppPrefs.of(LocalContext.current)
    val asked by prefs.usernameAsked.collectAsState()
    val locked by AppLock.locked.collectAsState()
    // Open only when not yet asked, unlocked, signed in and the username is unknown.
    var open by remember { mutableStateOf(false) }
    // Keyed only on asked and locked, so a change to core.hasAccount alone does not rerun this
    // check. Unlocking the app or clearing the flag reruns it. A thrown username() call counts as
    // an unknown username and opens the prompt.
    LaunchedEffect(asked, locked) {
        open = !asked && !locked && core.hasAccount &&
            runCatching { core.client.username() }.getOrNull() == null
    }
    UsernameConfirmModal(
        open = open,
        onClose = {
            open = false
            prefs.setUsernameAsked()
        },
    )
}

@Composable
fun UsernameConfirmModal(open: Boolean, onClose: () -> Unit, onConfirmed: (String) -> Unit = {}) {
    val core = core()
    val scope = rememberCoroutineScope()
    var typed by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    fun confirm() {
        // Blocks a second request while one is running, for example from the keyboard Done action.
        if (busy) return
        // A well-formed name that doesn't belong to this account fails with
        // `IceException.Invalid`, which is turned into a message below.
        if (normalizeUsername(typed) == null) {
            error = "That isn't a valid username."
            return
        }
        scope.launch {
            busy = true
            error = null
            // The raw typed text is sent; normalizeUsername serves only as a format gate. On
            // success, onConfirmed receives whatever confirmUsername returns.
            runCatching { core.client.confirmUsername(typed) }
                .onSuccess {
                    // The remembered state outlives open toggles, so clearing it here makes the
                    // field start empty when the modal opens again.
                    typed = ""
                    onConfirmed(it)
                    onClose()
                }
                .onFailure { e ->
                    error =
                        if (e is IceException.Invalid) "That isn't this account's username." else friendlyError(e)
                }
            // Runs after both outcomes, so the buttons and input become usable again even when the
            // request fails.
            busy = false
        }
    }

    // Dismissing the modal does nothing while a request is in progress, so it cannot close
    // mid-check.
    IceModal(open, "Confirm your username", { if (!busy) onClose() }) {
        Text(
            "Your account was made before Frozen Chat kept your username on this phone. Type it once " +
                "so the app can show it and your account can be managed by name. It is checked against " +
                "your account first; a wrong one is never sent.",
            color = Ice.dim, fontSize = 12.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(16.dp))
        IceInput(
            value = typed,
            onValueChange = { typed = it; error = null },
            label = "@username",
            error = error,
            enabled = !busy,
            imeAction = ImeAction.Done,
            keyboardActions = KeyboardActions(onDone = { confirm() }),
        )
        Spacer(Modifier.height(16.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Confirm stays disabled until the field holds non-blank text. A malformed entry is
            // caught by confirm() and shown as an input error.
            IceButton("Confirm", onClick = ::confirm, enabled = typed.isNotBlank(), loading = busy, size = IceButtonSize.Md)
            // When the caller is UsernameConfirmPrompt, Not now also records the prompt as asked.
            IceButton("Not now", onClick = onClose, kind = IceButtonKind.Ghost, enabled = !busy, size = IceButtonSize.Md)
        }
    }
}
