/*
 * Defines a closed set of group-screen operations, each variant carrying only the data it needs,
 * so a `when` over GroupOp must cover every case. Operations with no arguments are data objects,
 * which exist as single instances.
 */
package org.taltanex.chat.ui.groups

import org.taltanex.chat.data.groups.GroupAccess
import org.taltanex.chat.data.groups.GroupInviteAction
import org.taltanex.chat.data.groups.GroupMember

sealed interface GroupOp {
    /**
     * All three GroupAccess settings default to null, so an Access can be built with any subset of
     * them set.
     */
    data class Access(
        val editInfo: GroupAccess? = null,
        val addMembers: GroupAccess? = null,
        val send: GroupAccess? = null,
    ) : GroupOp

    /**
     * Accounts are passed as plain strings, and the list may be empty or hold duplicates.
     */
    data class Add(val accounts: List<String>) : GroupOp

    data class Admin(val member: GroupMember, val admin: Boolean) : GroupOp

    data object Delete : GroupOp

    data object DismissNotAdded : GroupOp

    data class Edit(val title: String, val description: String) : GroupOp

    data class Invite(val action: GroupInviteAction) : GroupOp

    data object Leave : GroupOp

    data class Message(val member: GroupMember) : GroupOp

    data class Mute(val until: ULong) : GroupOp

    data class OpenGroup(val id: String) : GroupOp

    data object PickPhoto : GroupOp

    data class Profile(val member: GroupMember) : GroupOp

    data class Remove(val member: GroupMember) : GroupOp

    data object RemovePhoto : GroupOp

    data object Repair : GroupOp

    data object RetryPending : GroupOp

    data class Timer(val seconds: UInt) : GroupOp
}
