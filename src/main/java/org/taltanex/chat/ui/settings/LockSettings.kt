/*
 * Renders the App lock settings: a toggle bound to prefs.appLock, a "Lock after" picker shown only
 * while the lock is on, and a modal for phones without a screen lock. Toggle taps go through
 * change(), which asks LockAuth to confirm identity before calling AppLock.setEnabled. The toggle
 * never flips itself, since its state is read back from the prefs.appLock flow. The remembered
 * error and noScreenLock values replace the row's help text and open the modal.
 */
package org.taltanex.chat.ui.settings

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.taltanex.chat.lock.AppLock
import org.taltanex.chat.lock.LockAuth
import org.taltanex.chat.lock.LocalLockAuth
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceModal
import org.taltanex.chat.ui.components.IceToggle
import org.taltanex.chat.ui.components.PillOption
import org.taltanex.chat.ui.components.PillSelect
import org.taltanex.chat.ui.components.PillSize
import org.taltanex.chat.ui.theme.Ice

// App lock toggle and idle timeout.

private val LOCK_AFTER_OPTIONS = listOf(
    PillOption("0", "Immediately"),
    PillOption("60", "1 minute"),
    PillOption("300", "5 minutes"),
    PillOption("900", "15 minutes"),
    PillOption("3600", "1 hour"),
)

@Composable
fun AppLockRows(prefs: AppPrefs) {
    val auth = LocalLockAuth.current
    val context = LocalContext.current
    val lock by prefs.appLock.collectAsState()
    val lockAfter by prefs.lockAfter.collectAsState()
    // Holds the message from a failed authentication until the next toggle attempt.
    var error by remember { mutableStateOf<String?>(null) }
    var noScreenLock by remember { mutableStateOf(false) }

    // Changes App lock only after the user has confirmed it's them. Without a
    // screen lock it can only be turned off; turning it on shows a hint instead.
    fun change(on: Boolean) {
        // Clearing first makes an old failure message vanish as soon as the user tries again.
        error = null
        // With no LockAuth provided the tap is ignored, so the toggle keeps showing the stored
        // value.
        if (auth == null) return
        if (!auth.hasScreenLock()) {
            // Without a screen lock there is nothing to confirm against, so turning off goes
            // straight through while turning on only opens the modal.
            if (on) noScreenLock = true else AppLock.setEnabled(false)
            return
        }
        auth.authenticate(if (on) "Turn on App lock" else "Turn off App lock", "Confirm it's you") { r ->
            when (r) {
                // The result callback applies the requested value, not the toggle's current one,
                // so the confirmed choice is what gets stored.
                LockAuth.Result.Success -> AppLock.setEnabled(on)
                // A cancel leaves the setting as it was and shows no error.
                LockAuth.Result.Cancelled -> Unit
                is LockAuth.Result.Error -> error = r.message
            }
        }
    }

    // A non-null error takes the place of the help text, so failures appear on the row itself.
    SettingsRow(
        "App lock",
        error ?: "Requires your fingerprint or phone PIN to open Frozen Chat",
    ) { IceToggle(lock, ::change, contentDescription = "App lock") }

    if (lock) {
        // When App lock is ON, show the "Lock after" picker nested below the
        // toggle. Independent label + dim help text, then the segmented Pill.
        RowDivider()
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        ) {
            Text(
                "Lock after",
                color = Ice.text,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                "Time away from Frozen Chat before it asks again",
                color = Ice.dim,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
            Spacer(Modifier.height(12.dp))
            // Option keys and the stored value are compared as strings, so they must hold the same
            // number. For example, picking "5 minutes" stores 300, and 300.toString() then selects
            // that pill again.
            PillSelect(
                options = LOCK_AFTER_OPTIONS,
                value = lockAfter.toString(),
                onChange = { prefs.setLockAfter(it.toInt()) },
                size = PillSize.Sm,
            )
        }
    }

    // The modal is visible while noScreenLock is true, and every way out resets it.
    IceModal(
        noScreenLock,
        title = "No screen lock",
        onClose = { noScreenLock = false },
    ) {
        Text(
            "App lock uses your phone's screen lock. Set a PIN, pattern or password in your phone's settings first, then turn App lock on.",
            color = Ice.text,
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IceButton("Not now", { noScreenLock = false }, kind = IceButtonKind.Ghost, modifier = Modifier.weight(1f), size = IceButtonSize.Md)
            IceButton("Open phone settings", {
                noScreenLock = false
                // The modal is closed before launching, and runCatching keeps a failed settings
                // launch from crashing the screen.
                runCatching { context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) }
            }, modifier = Modifier.weight(1f), size = IceButtonSize.Md)
        }
    }
}
