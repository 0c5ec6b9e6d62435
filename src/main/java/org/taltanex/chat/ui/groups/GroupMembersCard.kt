package org.taltanex.chat.ui.groups

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.taltanex.chat.data.groups.GroupDetails
import org.taltanex.chat.data.groups.GroupMember
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.settings.RowDivider

// Members card: an optional "Add members" row, then every current member.
internal class GroupMembersCard(
    private val g: GroupDetails,
    private val state: GroupInfoState,
    private val adding: MutableState<Boolean>,
    private val sheetFor: MutableState<GroupMember?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Add row only where members can be added to an active group; when
        // no room is left it stays and names the cap as its subtitle.
        if (g.canAddMembers && g.active) {
            // Full only when roomLeft is exactly zero; the row then still opens the add flow, and
            // only its subtitle changes.
            val full = state.roomLeft == 0
            MemberActionRow(
                icon = IceIcons.plus,
                title = "Add members",
                sub = if (full) "The group is full (${g.memberCap})" else null,
                onClick = { adding.value = true },
            )
            RowDivider()
        }
        // Dividers go between members only; the add row brings its own.
        state.members.forEachIndexed { i, m ->
            if (i > 0) RowDivider()
            // Tapping your own row does nothing; the sheet opens only for others.
            MemberRow(m) { if (!m.isMe) sheetFor.value = m }
        }
    }
}
