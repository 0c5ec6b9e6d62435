package org.taltanex.chat.core

/** A snapshot of a group: its info, settings, members and the caller's permissions in it. */

data class GroupInfo (
    var `groupId`: ByteArray, 
    var `title`: String, 
    var `description`: String, 
    var `avatarPath`: String?, 
    var `settings`: GroupSettings, 
    var `memberCap`: UInt, 
    var `memberCount`: UInt, 
    var `members`: List<GroupMember>, 
    var `myRole`: GroupRole?, 
    var `canEditInfo`: Boolean, 
    var `canAddMembers`: Boolean, 
    var `canSend`: Boolean, 
    var `receiptsAndTyping`: Boolean, 
    var `state`: GroupState, 
    var `problem`: GroupProblem, 
    /** Whether the caller has accepted membership. */
    var `accepted`: Boolean, 
    /** Who invited the caller, if known. */
    var `inviter`: ByteArray?, 
    /** When the caller joined. */
    var `joinedAt`: ULong, 
    /** Where this group moved, or null if it has not moved. */
    var `movedTo`: ByteArray?, 
    /** Members not yet added to the group. */
    var `pending`: List<NotAddedMember>
) {
    /**
     * The empty companion is a target for extensions. The generated equals and hashCode compare
     * groupId, inviter and movedTo by reference, not by their bytes.
     */
    companion object
}
