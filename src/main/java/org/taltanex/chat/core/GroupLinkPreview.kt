/*
 * Group preview data; data-class equality compares the nullable groupId array by reference, not by
 * content.
 */
package org.taltanex.chat.core

public data class GroupLinkPreview(
    var title: String,
    var memberCount: UInt,
    var photoPath: String?,
    var requiresApproval: Boolean,
    var status: JoinRequestStatus,
    var groupId: ByteArray?
) {
    public companion object
}
