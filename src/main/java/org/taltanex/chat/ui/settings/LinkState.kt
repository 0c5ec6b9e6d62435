/*
 * Each linking case carries its own data: QR text, device number or failure message.
 */
package org.taltanex.chat.ui.settings

/** State of linking a device. */
sealed interface LinkState {
    data class Waiting(val qr: String) : LinkState
    data class Confirm(val qr: String) : LinkState
    data object Scanning : LinkState
    data class Linked(val deviceNo: Int) : LinkState
    data class Failed(val message: String) : LinkState
}
