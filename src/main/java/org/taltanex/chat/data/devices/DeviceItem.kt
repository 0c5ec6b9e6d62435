package org.taltanex.chat.data.devices

import org.taltanex.chat.ui.settings.platformName

/** One device of the account, as the device screens show it. */
data class DeviceItem(
    val deviceNo: Int,
    val platform: String,
    val name: String,
    /** Phones and tablets hold the account key and can link and remove devices. */
    val holdsAccountKey: Boolean,
    val thisDevice: Boolean = false,
    /** Last activity in epoch milliseconds, or null when unknown. */
    val lastActiveAt: Long? = null,
    val canRemove: Boolean = false,
) {
    /** The name given to the device, or its number when it has none. */
    val title: String get() = name.ifBlank { "Device $deviceNo" }

    val platformLabel: String get() = platformName(platform)
}
