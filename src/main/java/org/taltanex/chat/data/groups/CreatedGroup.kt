package org.taltanex.chat.data.groups

/**
 * A newly created group: its [id], plus the invitees in [notAdded] that were
 * left out of it.
 */
data class CreatedGroup(
    val id: String,
    val notAdded: List<NotAddedMember> = emptyList(),
)
