package org.taltanex.chat.ui.settings

import androidx.compose.runtime.MutableState
import org.taltanex.chat.core.Device
import org.taltanex.chat.data.Core

/**
 * Errors thrown by devices() are caught here, so a failed fetch never reaches the caller.
 */
suspend fun loadDevices(core: Core, devicesState: MutableState<List<Device>?>) {
    runCatching { core.client.devices() }
        .onSuccess { devicesState.value = it }
        // On failure keep the current list, or an empty one if there is none yet.
        .onFailure { devicesState.value = devicesState.value ?: emptyList() }
}
