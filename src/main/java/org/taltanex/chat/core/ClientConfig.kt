/*
 * Groups mutable client settings: database path and key bytes, files directory, server URL, a
 * nullable origin, trust-root bytes and licence-key bytes.
 */
package org.taltanex.chat.core

data class ClientConfig(
    var dbPath: kotlin.String,
    var dbKey: kotlin.ByteArray,
    var filesDir: kotlin.String,
    var serverUrl: kotlin.String,
    var origin: kotlin.String?,
    var trustRoot: kotlin.ByteArray,
    var licenceKey: kotlin.ByteArray
) {
    companion object
}
