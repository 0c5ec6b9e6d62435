package org.taltanex.chat.data.groups

/**
 * What to do with a pending group invite: join it, delete it, or block the inviter.
 */
enum class GroupInviteAction { Join, Delete, Block }
