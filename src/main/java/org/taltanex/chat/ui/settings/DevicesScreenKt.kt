/*
 * Builds the settings screen for the account's devices. DevicesScreen creates a DevicesViewModel
 * from the repository and devicesError, loads it, and reloads whenever the repository reports a
 * change. It passes the view model's state and history flows to DevicesContent and turns user
 * actions into view-model calls.
 */
package org.taltanex.chat.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import org.taltanex.chat.core.IceException
import org.taltanex.chat.data.devices.DeviceAllowance
import org.taltanex.chat.data.devices.DevicesRepository
import org.taltanex.chat.data.devices.SampleDevices
import org.taltanex.chat.ui.groups.devicesRepository

internal val previewState = DevicesState(
    false,
    SampleDevices.list,
    DeviceAllowance(2, 3, true, "free"),
)

/**
 * Maps the device-specific error cases to text the user can read;
 * everything else goes through [friendlyError].
 */
fun devicesError(e: Throwable): String = when {
    // Both the exception type and its reason must match; an Invalid exception with any other
    // reason falls through to friendlyError.
    e is IceException.Invalid && e.reason == "last_full_device" ->
        "This is your last phone. Link another phone first, or delete your account."
    e is IceException.Refused && e.code == "device_limit" ->
        "You've reached your licence's device limit. Remove one or upgrade."
    else -> friendlyError(e)
}

/** Settings screen listing the account's devices; see [DevicesRepository]. */
@Composable
fun DevicesScreen(
    onBack: () -> Unit,
    onLinkDevice: () -> Unit,
) {
    val repo = devicesRepository()
    // remember keeps one view model across recompositions, so its state flows are not rebuilt each
    // time.
    val vm = remember { DevicesViewModel(repo, ::devicesError) }
    val scope = rememberCoroutineScope()

    // Load once, then follow the repository's changes.
    LaunchedEffect(Unit) {
        vm.load()
        // collect suspends for as long as the effect runs, so each repository change triggers
        // another load until the screen leaves composition.
        repo.changes.collect { vm.load() }
    }

    val state by vm.state.collectAsState()
    val history by vm.history.collectAsState()
    BackHandler(onBack = onBack)
    DevicesContent(
        state = state,
        historyProgress = history,
        onBack = onBack,
        onLinkDevice = onLinkDevice,
        onRename = { name -> scope.launch { vm.rename(name) } },
        onSignOut = { device -> scope.launch { vm.signOutOther(device) } },
        onForget = { device -> scope.launch { vm.forget(device) } },
        onDeleteAccount = { scope.launch { vm.deleteAccount() } },
        onDismissHistory = vm::dismissHistory,
        onDismissError = vm::clearError,
    )
}
