/*
 * Declares the state behind the settings tab: remembered local values for username, profile,
 * license, linked devices and dialogs, privacy flags that are saved to the server optimistically,
 * and stored preferences read as Compose state from settings flows. A small private Toggle wraps
 * IceToggle so each switch carries an accessibility label.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import org.taltanex.chat.core.Device
import org.taltanex.chat.core.License
import org.taltanex.chat.core.MyProfile
import org.taltanex.chat.data.Core
import org.taltanex.chat.ui.components.IceToggle

@Composable
fun SettingsTab(core: Core) {
    val scope = rememberCoroutineScope()
    val settings = core.settings

    var username by remember { mutableStateOf("") }
    var confirmUsername by remember { mutableStateOf(false) }
    // Nullable so an unknown count stays distinct from zero.
    var blockedCount by remember { mutableStateOf<Int?>(null) }

    // --- identity ---
    var me by remember { mutableStateOf(MyProfile("", "")) }

    var license by remember { mutableStateOf<License?>(null) }
    var licenseError by remember { mutableStateOf<String?>(null) }

    // linked devices
    var devices by remember { mutableStateOf<List<Device>>(emptyList()) }

    // privacy, saved on the server
    var readReceipts by remember { mutableStateOf(true) }
    var typing by remember { mutableStateOf(false) }
    var privacyError by remember { mutableStateOf<String?>(null) }

    // Applies the new values at once and rolls them back if the server rejects them.
    fun savePrivacy(r: Boolean, t: Boolean) {
        // The old values must be captured before the assignments below, since the catch block
        // needs them to undo the change.
        val oldR = readReceipts; val oldT = typing
        readReceipts = r; typing = t; privacyError = null
        // The launch is bound to this composition's scope, so leaving the screen cancels a pending
        // save.
        scope.launch {
            try {
                core.client.setPrivacy(r, t)
            } catch (e: Throwable) {
                readReceipts = oldR; typing = oldT; privacyError = friendlyError(e)
            }
        }
    }

    // reload counter
    var reload by remember { mutableIntStateOf(0) }

    // These initial values are shown until each flow first emits.
    val screenAwakePref by settings.screenAwake().collectAsState(initial = false)
    val sendOnEnterPref by settings.sendOnEnter().collectAsState(initial = false)
    val showRelayPref by settings.showRelayStatus().collectAsState(initial = true)
    // The auto-lock delay is kept as a string, starting at "30".
    val autoLockSecsPref by settings.autoLockSecs().collectAsState(initial = "30")

    var info by remember { mutableStateOf<Info?>(null) }

    var redeemOpen by remember { mutableStateOf(false) }
    var pinOpen by remember { mutableStateOf(false) }

    var appearance by remember { mutableStateOf(false) }
    var blockedList by remember { mutableStateOf(false) }
}

/**
 * The label becomes the content description, so assistive tools announce what the switch controls.
 */
@Composable private fun Toggle(checked: Boolean, label: String, onChange: (Boolean) -> Unit) {
    IceToggle(checked = checked, onCheckedChange = onChange, contentDescription = label)
}
