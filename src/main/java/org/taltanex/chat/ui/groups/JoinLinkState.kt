package org.taltanex.chat.ui.groups

import org.taltanex.chat.data.groups.AskState
import org.taltanex.chat.data.groups.LinkPreview

/** Shared state for the invite-link landing UI. */
data class JoinLinkState(
    val loading: Boolean = true,
    val preview: LinkPreview? = null,
    /** The link is gone / unusable. */
    val gone: Boolean = false,
    /** An ask is in flight. */
    val busy: Boolean = false,
    val error: String? = null,
) {
    /**
     * With no preview yet this reads as NotAsked, but canAsk stays false because it also requires
     * a preview.
     */
    val status: AskState get() = preview?.status ?: AskState.NotAsked

    /** Show the "Ask to Join" action? Only when there's a link preview, no group yet and no pending/approved status. */
    val canAsk: Boolean
        get() = preview != null && preview.groupId == null &&
            (status == AskState.NotAsked || status == AskState.LinkGone || status == AskState.Declined)
}
