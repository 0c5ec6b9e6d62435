/*
 * Maps each core JoinRequestStatus value one-to-one onto the app's AskState.
 */
package org.taltanex.chat.data.groups

import org.taltanex.chat.core.JoinRequestStatus

/**
 * The when has no else branch, so a new status constant fails to compile here until it is mapped.
 */
fun JoinRequestStatus.toApp(): AskState = when (this) {
    JoinRequestStatus.NOT_ASKED -> AskState.NotAsked
    JoinRequestStatus.PENDING -> AskState.Pending
    JoinRequestStatus.APPROVED -> AskState.Approved
    JoinRequestStatus.DECLINED -> AskState.Declined
    JoinRequestStatus.LINK_GONE -> AskState.LinkGone
    JoinRequestStatus.JOINED -> AskState.Joined
}
