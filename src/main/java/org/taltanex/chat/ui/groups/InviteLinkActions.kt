/*
 * Draws the invite-link block as full-width, centred content: a QR image of the link's web URL,
 * the URL itself on one line, and a row of Copy and Share buttons. Each instance is itself a
 * composable function of a ColumnScope, so a parent can call it like a content lambda. Taps hand
 * the same link back through onCopy and onShare, while InviteLinkState only changes how the copy
 * button looks.
 */
package org.taltanex.chat.ui.groups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.taltanex.chat.data.groups.InviteLink
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.QrFrame
import org.taltanex.chat.ui.components.qrImage
import org.taltanex.chat.ui.theme.Ice

/**
 * The QR code for the link, its web URL, and copy and share buttons.
 * The QR code encodes the link's web URL.
 */
internal class InviteLinkActions(
    private val link: InviteLink,
    private val title: String,
    private val state: InviteLinkState,
    private val onCopy: (InviteLink) -> Unit,
    private val onShare: (InviteLink) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override operator fun invoke(scope: ColumnScope) {
        // The column is centred and full width, with 12dp between the QR frame, the URL and the
        // button row.
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Keyed on the URL, so the QR bitmap is rebuilt only when the URL changes, not on
            // every recomposition such as when the copied flag flips.
            val qr = remember(link.webUrl) { qrImage(link.webUrl) }
            QrFrame(
                bitmap = qr,
                size = 220.dp,
                caption = "Scan to ask to join \u201c$title\u201d",
                contentDescription = "Invite link QR code",
            )

            // Long URLs are cut to one line with an ellipsis; the full text still reaches onCopy
            // and onShare through the link.
            Text(
                text = link.webUrl,
                color = Ice.dim,
                fontSize = 11.sp,
                lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            // Both buttons have weight 1f, so they split the row's width equally, less the 8dp
            // gap.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The label and check icon follow state.copied; this class never sets copied
                // itself, it only calls onCopy.
                IceButton(
                    if (state.copied) "Copied" else "Copy link",
                    onClick = { onCopy(link) },
                    kind = IceButtonKind.Ghost,
                    modifier = Modifier.weight(1f),
                    size = IceButtonSize.Md,
                    icon = if (state.copied) IceIcons.check else null,
                )
                IceButton(
                    "Share",
                    onClick = { onShare(link) },
                    modifier = Modifier.weight(1f),
                    size = IceButtonSize.Md,
                    icon = IceIcons.send,
                )
            }
        }
    }
}
