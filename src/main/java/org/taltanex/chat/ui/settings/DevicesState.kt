package org.taltanex.chat.ui.settings

import org.taltanex.chat.data.devices.DeviceAllowance
import org.taltanex.chat.data.devices.DeviceItem

/** State of the devices screen. */
data class DevicesState(
    val loading: Boolean = true,
    val devices: List<DeviceItem> = emptyList(),
    val allowance: DeviceAllowance? = null,
    /** An action is in flight. */
    val busy: Boolean = false,
    val error: String? = null,
) {
    /** The device you're holding, marked thisDevice. */
    val thisDevice: DeviceItem? get() = devices.firstOrNull { it.thisDevice }
    /**
     * False when no device in the list is marked thisDevice, including while the list is still
     * empty.
     */
    val canManage: Boolean get() = thisDevice?.holdsAccountKey == true
    /** This device is the only one on the account holding the account key. */
    val lastPhone: Boolean
        get() {
            val me = thisDevice ?: return false
            // The count includes this device, so a count of 1 or less means no other device holds
            // the account key.
            return me.holdsAccountKey && devices.count { it.holdsAccountKey } <= 1
        }
}
