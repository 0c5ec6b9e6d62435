package org.taltanex.chat.data.devices

/** How many devices the account has ([used]) and may have ([max]) on its licence [tier]. */
data class DeviceAllowance(
    val used: Int,
    val max: Int,
    val canLink: Boolean,
    val tier: String?,
) {
    /** No room for another device. */
    val full: Boolean get() = used >= max
}
