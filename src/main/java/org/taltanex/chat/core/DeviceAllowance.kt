/*
 * Mutable counts of used and maximum devices, plus whether linking is allowed.
 */
package org.taltanex.chat.core

data class DeviceAllowance(
    var used: UInt,
    var max: UInt,
    var canLink: Boolean
) {
    companion object
}
