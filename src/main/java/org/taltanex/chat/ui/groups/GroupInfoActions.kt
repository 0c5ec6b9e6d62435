package org.taltanex.chat.ui.groups

/** User actions within the group info screen. */
class GroupInfoActions(
    val onBack: () -> Unit,
    val onMessage: (userId: String, title: String?) -> Unit,
    val onProfile: (userId: String) -> Unit,
    val onOpenGroup: (groupId: String) -> Unit,
    /** The user is no longer in this group. */
    val onGone: () -> Unit,
    /** Show the invite link for the group. */
    val onInviteLink: (title: String) -> Unit = {},
)
