/*
 * Mutable device record; name, last activity and removability default to empty, null and false
 * when omitted.
 */
package org.taltanex.chat.core

data class Device(
    var deviceNo: UShort,
    var platform: String,
    var holdsAik: Boolean,
    var thisDevice: Boolean,
    var name: String = "",
    var lastActiveAt: ULong? = null,
    var canRemove: Boolean = false
) {
    companion object
}
