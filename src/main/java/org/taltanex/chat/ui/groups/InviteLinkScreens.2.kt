package org.taltanex.chat.ui.groups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.taltanex.chat.data.groups.JoinRequester
import org.taltanex.chat.ui.components.Avatar
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.theme.Ice

@Composable
private fun RequestRow(r: JoinRequester, busy: Boolean, onAnswer: (Boolean) -> Unit) {
 Row(
 modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
 verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
 Avatar(name = r.title, size = 36.dp, path = r.avatarPath)
 // The weight gives the text column whatever width the avatar and buttons leave, so a long title
 // ellipsizes instead of pushing the buttons off the row.
 Column(Modifier.weight(1f)) {
 Text(r.title, color = Ice.text, fontSize = 14.sp, lineHeight = 20.sp, maxLines = 1,
 overflow = TextOverflow.Ellipsis)
 // The handle is shown only when it isn't already the title.
 if (r.username != null && "@${r.username}" != r.title) {
 Text("@${r.username}", color = Ice.dim, fontSize = 11.sp, lineHeight = 16.sp, maxLines = 1)
 }
 }
 // Decline is disabled while busy, and Approve shows its loading state instead.
 IceButton("Decline", { onAnswer(false) }, kind = IceButtonKind.Ghost, enabled = !busy,
 size = IceButtonSize.Sm, fullWidth = false)
 IceButton("Approve", { onAnswer(true) }, loading = busy, size = IceButtonSize.Sm, fullWidth = false)
 }
}
