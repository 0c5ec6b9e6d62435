/*
 * Mutable record describing a newly created account and its recovery words.
 */
package org.taltanex.chat.core

data class CreatedAccount(
    var accountId: ByteArray,
    var deviceNo: UShort,
    var licenseTier: String,
    var recoveryWords: List<String>
) {
    companion object
}
