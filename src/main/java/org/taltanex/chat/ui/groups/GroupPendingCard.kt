package org.taltanex.chat.ui.groups

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.taltanex.chat.data.groups.GroupDetails
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.settings.RowDivider

// Pending card: invited members not yet added, then an optional retry row.
internal class GroupPendingCard(
    private val g: GroupDetails,
    private val onDo: (GroupOp) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // Dividers go only between pending rows, so an empty list draws nothing here.
        g.pending.forEachIndexed { i, p ->
            if (i > 0) RowDivider()
            PendingRow(p)
        }
        // Manual retry of the pending invites, same gate as adding members.
        if (g.canAddMembers && g.active) {
            RowDivider()
            // This row only reports RetryPending through onDo; the card does no retry itself.
            MemberActionRow(
                icon = IceIcons.timer,
                title = "Try again",
                sub = "They're added by themselves once they update",
                onClick = { onDo(GroupOp.RetryPending) },
            )
        }
    }
}
