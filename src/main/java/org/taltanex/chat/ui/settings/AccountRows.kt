/*
 * Builds the account section from a username row, a recovery key row and a PIN row. Each tap
 * either sets a flag or stores an Info value in state the caller owns, so these rows keep no state
 * of their own.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun ColumnScope.AccountRows(
    pinOpen: MutableState<Boolean>,
    username: MutableState<String?>,
    confirmUsername: MutableState<Boolean>,
    info: MutableState<Info?>,
    handle: String,
) {
    // No username stored on this device yet: offer to confirm it instead of showing the handle
    if (username.value == null) {
        SettingsRow("Username", "Not on this phone yet · Confirm it", { confirmUsername.value = true })
    } else {
        // The handle argument is shown only once a username is stored here.
        SettingsRow("Username", handle, { info.value = Info.Username })
    }
    RowDivider()
    SettingsRow("Recovery key", "Shown once, when you created your account", { info.value = Info.RecoveryKey })
    RowDivider()
    SettingsRow("Recovery PIN", "Change or remove your PIN", { pinOpen.value = true })
}
