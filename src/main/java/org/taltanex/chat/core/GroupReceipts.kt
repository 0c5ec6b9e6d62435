/*
 * Bundles reader entries, an unsigned 'of' count and an availability flag.
 */
package org.taltanex.chat.core

public data class GroupReceipts(
    var readers: List<GroupReader>,
    var of: UInt,
    var available: Boolean
) {
    public companion object
}
