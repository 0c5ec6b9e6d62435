/*
 * Describes one account that was not added: its names, the reason, and whether it will be retried.
 */
package org.taltanex.chat.core

data class NotAddedMember(
    var accountId: ByteArray,
    var name: String?,
    var displayName: String?,
    var reason: NotAddedReason,
    var willRetry: Boolean,
) {
    companion object
}
