/*
 * Draws one row for each join request in InviteLinkState, and passes each row's Boolean answer to
 * onAnswer along with that requester.
 */
package org.taltanex.chat.ui.groups

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import org.taltanex.chat.data.groups.JoinRequester
import org.taltanex.chat.ui.settings.RowDivider

/** One row per join request, separated by dividers. */
internal class InviteLinkRequestList(
    private val state: InviteLinkState,
    private val onAnswer: (JoinRequester, Boolean) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override operator fun invoke(scope: ColumnScope) {
        state.requests.forEachIndexed { index, requester ->
            if (index > 0) RowDivider()
            // A row counts as busy while its account id is in state.answering, so the match is by
            // id, not by requester object.
            val busy = requester.accountId in state.answering
            RequestRow(r = requester, busy = busy, onAnswer = { onAnswer(requester, it) })
        }
    }
}
