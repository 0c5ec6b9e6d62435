package org.taltanex.chat.ui.groups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import org.taltanex.chat.data.groups.AskState
import org.taltanex.chat.data.groups.LinkPreview
import org.taltanex.chat.ui.components.Avatar
import org.taltanex.chat.ui.components.GlassCard
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.Spinner
import org.taltanex.chat.ui.theme.Ice

/**
 * Preview card for a group reached through an invite link: shows the group and,
 * depending on membership and the ask state, an open, done or ask-to-join action.
 */
@Composable
private fun PreviewCard(
    state: JoinLinkState,
    p: LinkPreview,
    onBack: () -> Unit,
    onAsk: () -> Unit,
    onOpenGroup: (String) -> Unit,
) {
    GlassCard(Modifier.fillMaxWidth(), padding = PaddingValues(20.dp)) {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A blank title falls back to "Group", the same fallback the heading uses, so the
            // avatar and the heading agree.
            Avatar(p.title.ifBlank { "Group" }, size = 96.dp, ring = true, photoPath = p.photoPath)
            Spacer(Modifier.height(4.dp))
            Text(
                p.title.ifBlank { "Group" }, color = Ice.text, fontSize = 22.sp,
                fontWeight = FontWeight.Light, textAlign = TextAlign.Center, lineHeight = 28.sp,
            )
            Text(
                "Group \u00b7 " + InviteText.members(p.memberCount),
                color = Ice.dim, fontSize = 12.sp, lineHeight = 16.sp,
            )
            Spacer(Modifier.height(12.dp))
            // Copied into a local so it smart-casts to non-null inside the branch. Membership is
            // checked first, so an existing member sees "Open group" whatever the ask status is.
            val groupId = p.groupId
            if (groupId != null) {
                Text(
                    "You're in this group", color = Ice.text, fontSize = 14.sp,
                    fontWeight = FontWeight.Medium, lineHeight = 20.sp,
                )
                Spacer(Modifier.height(4.dp))
                // Keyed on the callback and the id so the same click lambda is reused across
                // recompositions and rebuilt only when either one changes.
                IceButton("Open group", remember(onOpenGroup, groupId) { { onOpenGroup(groupId) } }, size = IceButtonSize.Md)
            } else if (state.status == AskState.Pending) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    IceIcon(IceIcons.Check, size = 18.dp, tint = Ice.accent)
                    Text(
                        "Request sent", color = Ice.text, fontSize = 15.sp,
                        fontWeight = FontWeight.Medium, lineHeight = 21.sp,
                    )
                }
                Text(
                    InviteText.sent(p.title), color = Ice.dim, fontSize = 12.sp,
                    textAlign = TextAlign.Center, lineHeight = 18.sp,
                )
                Spacer(Modifier.height(4.dp))
                IceButton("Done", onBack, kind = IceButtonKind.Ghost, size = IceButtonSize.Md)
            } else if (state.status == AskState.Approved) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // No action is offered while the approved join is in progress. The spinner is
                    // all the user sees.
                    Spinner(16.dp)
                    Text("Approved. Joining\u2026", color = Ice.text, fontSize = 14.sp, lineHeight = 20.sp)
                }
            } else {
                // This branch covers every status not handled above, including Declined. A
                // declined user sees the notice but gets no button.
                if (state.status == AskState.Declined) {
                    Text(
                        "Your request wasn't approved.", color = Ice.danger, fontSize = 13.sp,
                        textAlign = TextAlign.Center, lineHeight = 19.sp,
                    )
                }
                Text(
                    "An admin approves everyone who asks to join.", color = Ice.dim, fontSize = 12.sp,
                    textAlign = TextAlign.Center, lineHeight = 18.sp,
                )
                // Errors are shown only in this branch, so they are hidden while a request is
                // pending, approved or already a member.
                state.error?.let {
                    Text(it, color = Ice.danger, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 17.sp)
                }
                Spacer(Modifier.height(4.dp))
                // A declined request cannot be sent again from here.
                if (state.status != AskState.Declined) {
                    IceButton(
                        "Ask to join", onAsk, enabled = state.canAsk, busy = state.busy,
                        size = IceButtonSize.Md,
                    )
                }
            }
        }
    }
    // This is emitted outside the card, so where it appears depends on the caller's layout. It is
    // shown in every state.
    Text(
        "Members and messages are end-to-end encrypted. Frozen Chat servers never see them.",
        Modifier.fillMaxWidth().padding(top = 4.dp),
        color = Ice.dim, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 17.sp,
    )
}
