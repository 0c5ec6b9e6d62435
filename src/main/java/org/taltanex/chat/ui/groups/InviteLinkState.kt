package org.taltanex.chat.ui.groups

import org.taltanex.chat.data.groups.InviteLink
import org.taltanex.chat.data.groups.JoinRequester
import org.taltanex.chat.data.groups.NotAddedMember

data class InviteLinkState(
    val loading: Boolean = true,
    /** null = there is no link yet. The toggle then shows off. */
    val link: InviteLink? = null,
    val requests: List<JoinRequester> = emptyList(),
    val busy: Boolean = false,
    /** Requests with an answer in flight. Kept apart from [busy]. */
    val answering: Set<String> = emptySet(),
    val error: String? = null,
    val notAdded: List<NotAddedMember> = emptyList(),
    val copied: Boolean = false,
) {
    /**
     * Deriving on from link means the toggle can never disagree with whether a link exists.
     */
    val on get() = link != null
}
