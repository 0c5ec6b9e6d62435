package org.taltanex.chat.core

/**
 * A registered account.
 */
data class AccountInfo(
    /** The account id. */
    var accountId: ByteArray,
    /** This device's number. */
    var deviceNo: kotlin.UShort,
    /** Whether history has been offered. */
    var historyOffered: kotlin.Boolean = false
) {
    /**
     * Generated equals and hashCode compare accountId by array reference, not contents.
     */
    companion object
}
