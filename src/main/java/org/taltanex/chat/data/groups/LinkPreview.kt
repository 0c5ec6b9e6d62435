/*
 * Holds what an invite link shows before joining; status defaults to NotAsked.
 */
package org.taltanex.chat.data.groups

data class LinkPreview(
    val title: String,
    val memberCount: Int,
    val photoPath: String? = null,
    val status: AskState = AskState.NotAsked,
    val groupId: String? = null,
)
