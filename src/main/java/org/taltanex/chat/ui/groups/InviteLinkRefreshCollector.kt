/*
 * Calls refresh with the stored scope, repository, group id and link state for every emission; the
 * emitted value itself is ignored, so any emission re-reads the link.
 */
package org.taltanex.chat.ui.groups

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.taltanex.chat.data.groups.InviteLinksRepository

/** Re-reads the invite link whenever a group id is emitted. */
internal class InviteLinkRefreshCollector(
    private val scope: CoroutineScope,
    private val links: InviteLinksRepository,
    private val groupId: String,
    private val linkRow: MutableState<String>,
) : FlowCollector<String> {
  override suspend fun emit(value: String) {
            refresh(scope, links, groupId, linkRow)
        }
}
