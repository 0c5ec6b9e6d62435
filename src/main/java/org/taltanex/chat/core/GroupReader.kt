/*
 * Pairs a reader's account id with an unsigned readAt value.
 */
package org.taltanex.chat.core

public data class GroupReader(
    var accountId: ByteArray,
    var readAt: ULong
) {
    public companion object
}
