package org.taltanex.chat.core

/** A peer's safety number: its digit groups and the QR payload to scan. */
data class SafetyNumber(
    var groups: List<String>,
    var qr: ByteArray,
) {
    companion object
}
