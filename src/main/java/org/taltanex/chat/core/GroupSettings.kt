/*
 * Holds mutable access levels for editing group info, adding members and sending, plus an expiry
 * timer defaulting to 0.
 */
package org.taltanex.chat.core

/** Group capability settings. */
data class GroupSettings(
    var editInfo: GroupAccess,
    var addMembers: GroupAccess,
    var send: GroupAccess,
    var expireTimer: UInt = 0u,
) {
    companion object
}
