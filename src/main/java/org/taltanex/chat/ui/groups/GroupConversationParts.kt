/*
 * Builds the group-chat pieces of the conversation screen in Compose: coloured sender labels over
 * incoming bubbles, centred pill-shaped event notices, the composer's read-only card and a
 * message-info modal with a read-by section. Colours are read from Ice during composition, so
 * these pieces pick up the active theme's values when they recompose. senderColour feeds
 * SenderLabel, and the modal branches on a nullable GroupReadBy to show a loading line, an
 * unavailable note or the reader summary and list. GroupBitsSample stacks several pieces on the
 * sample book club so the two previews can render them under two palettes.
 */
package org.taltanex.chat.ui.groups

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.taltanex.chat.data.groups.GroupReadBy
import org.taltanex.chat.data.groups.SampleGroups
import org.taltanex.chat.ui.chats.clockTime
import org.taltanex.chat.ui.chats.dayLabel
import org.taltanex.chat.ui.components.Avatar
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.IceModal
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.IceAppearance
import org.taltanex.chat.ui.theme.IceChatTheme
import org.taltanex.chat.ui.theme.IcePalettes

/**
 * The dark-theme sender-label palette. 8 entries; the slot comes from
 * [GroupText.colourSlot].
 */
private val SenderColoursDark = listOf(
    Color(0xFF7DD3FC), // sky
    Color(0xFFA5B4FC), // indigo
    Color(0xFFF9A8D4), // pink
    Color(0xFF86EFAC), // green
    Color(0xFFFCD34D), // yellow
    Color(0xFFFDBA74), // orange
    Color(0xFF5EEAD4), // teal
    Color(0xFFC4B5FD), // violet
)

/**
 * The **light-theme** counterparts - the same eight hues deepened for a pale
 * bubble, swapped in on [Ice.light]. Same order, so a member's slot is
 * appearance-invariant.
 */
private val SenderColoursLight = listOf(
    Color(0xFF0369A1), // sky
    Color(0xFF4338CA), // indigo
    Color(0xFFBE185D), // pink
    Color(0xFF15803D), // green
    Color(0xFFA16207), // yellow
    Color(0xFFC2410C), // orange
    Color(0xFF0F766E), // teal
    Color(0xFF6D28D9), // violet
)

/** The sender-label colour for an accountId: the active palette, deterministic slot. */
@Composable
fun senderColour(accountId: String): Color {
    // Ice.light picks which of the two eight-colour lists is used; both keep the same hue order,
    // so one slot index names the same hue in either appearance.
    val palette = if (Ice.light) SenderColoursLight else SenderColoursDark
    // The palette size is passed in so the slot is computed against the list actually indexed;
    // adding or removing colours changes which slot each account lands on.
    return palette[GroupText.colourSlot(accountId, palette.size)]
}

// ---------------------------------------------------------------------------
// Sender label - the coloured name over an incoming group bubble. Tapping it
// calls [onClick].
// ---------------------------------------------------------------------------

/** The sender name over an incoming group bubble, with a 20dp avatar; tapping calls [onClick]. */
@Composable
fun SenderLabel(
    accountId: String,
    name: String,
    avatarPath: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters: the first padding sits outside the clip and click, so the ripple is
    // clipped to the pill and does not cover the 2dp margins, while the end padding comes after
    // clickable and widens the tap target 6dp past the name.
    Row(
        modifier = modifier
            .padding(start = 2.dp, bottom = 2.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        org.taltanex.chat.ui.components.Avatar(
            name = name,
            size = 20.dp,
            imagePath = avatarPath,
        )
        // The name takes the per-account colour and is held to one line with an ellipsis, so a
        // long name cannot push the label onto a second row.
        Text(
            name,
            color = senderColour(accountId),
            fontSize = 12.sp,
            lineHeight = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// ---------------------------------------------------------------------------
// System notices - the centred rows the timeline shows for group events, plus
// the composer's read-only card.
// ---------------------------------------------------------------------------

/**
 * A centred system notice - "Alice added Bob", "This group moved to a new
 * group". With an [action] it grows a tappable word that calls [onAction].
 */
@Composable
fun GroupSystemNotice(text: String, action: String? = null, onAction: (() -> Unit)? = null) {
    // The full-width Box centres the pill, whose own width is capped at 320dp so long notices wrap
    // inside it rather than spanning the screen.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // Background comes before the border and the inner padding comes last, so the translucent
        // fill and 1dp outline share the circle clip and the text sits 12dp in from the edge.
        Row(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .clip(CircleShape)
                .background(Ice.card.copy(alpha = 0.7f))
                .border(1.dp, Ice.line, CircleShape)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text,
                color = Ice.dim,
                fontSize = 11.sp,
                lineHeight = 16.sp,
                textAlign = TextAlign.Center,
            )
            // The action word appears only when both the label and its callback are given; passing
            // just one of them shows the plain notice.
            if (action != null && onAction != null) {
                Text(
                    action,
                    color = Ice.soft,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable(role = Role.Button, onClick = onAction),
                )
            }
        }
    }
}

/** A centred composer-replacement notice - 'Only admins can send messages'. */
@Composable
fun GroupComposerNotice(text: String) {
    // Unlike the system notice, this pill spans the full width, standing where the composer would
    // otherwise be.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .background(Ice.card.copy(alpha = 0.7f))
            .border(1.dp, Ice.line, CircleShape)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            IceIcon(IceIcons.lock, size = 12.dp, tint = Ice.dim)
            Text(
                text,
                color = Ice.dim,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Message-info modal - timestamp + status + a "read by ..." section.
// ---------------------------------------------------------------------------

/**
 * The message-info modal: timestamp + status + a "read by ..." section.
 * A null [readBy] means the readers are still loading.
 */
@Composable
fun GroupMessageInfoModal(
    open: Boolean,
    sentAt: Long,
    status: String,
    readBy: GroupReadBy?,
    onClose: () -> Unit,
) {
    // Visibility and dismissal are handed to IceModal through open and onClose; the OK button at
    // the bottom calls the same onClose.
    IceModal(open = open, title = "Message info", onClose = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The day label and the clock time are both derived from sentAt and joined by a middle
            // dot.
            InfoLine("Sent", "${dayLabel(sentAt)} \u00B7 ${clockTime(sentAt)}")
            InfoLine("Status", status)
            // Branch order matters: the null check comes first, so readBy is smart-cast to
            // non-null for the availability check and the reader section after it.
            when {
                readBy == null -> Text("Loading who read it\u2026", color = Ice.dim, fontSize = 12.sp, lineHeight = 16.sp)
                // When the data marks receipts as unavailable, only this note is shown, with no
                // summary, no list and no footnote.
                !readBy.available -> Text(
                    "Read receipts aren't shown in groups over 100 members.",
                    color = Ice.dim,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
                else -> {
                    // The summary text comes from GroupText.readBy; the !! asserts it returns text
                    // on this branch and would throw if it returned null.
                    Text(
                        GroupText.readBy(readBy)!!,
                        color = Ice.text,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // An empty reader list skips the LazyColumn entirely, leaving only the summary
                    // and the footnote.
                    if (readBy.readers.isNotEmpty()) {
                        // The 280dp height cap keeps a long reader list scrolling inside the modal
                        // instead of pushing the footnote and OK button out of view.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 280.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Rows are keyed by accountId, which keeps item identity stable as the
                            // list updates; LazyColumn throws on duplicate keys, so each reader
                            // needs a distinct accountId.
                            items(readBy.readers, key = { it.member.accountId }) { reader ->
                                ReaderItem(reader)
                            }
                        }
                    }
                    // This footnote follows the summary whether or not any readers are listed.
                    Text(
                        "Only people with read receipts on are counted. Receipts go only to you.",
                        color = Ice.dim,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
            // Adds 4dp on top of the column's 10dp spacing to set the OK button a little apart
            // from the details.
            Spacer(Modifier.height(4.dp))
            IceButton(text = "OK", onClick = onClose, size = IceButtonSize.Md)
        }
    }
}

/** A two-column key/value line in the message-info modal - "Sent · <time>" / "Status · seen". */
@Composable
private fun InfoLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The label's weight of 1f takes all spare width, which pushes the value to the right edge
        // of the row.
        Text(label, color = Ice.dim, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.weight(1f))
        Text(value, color = Ice.text, fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium)
    }
}

// ---------------------------------------------------------------------------
// Sample - the group bits above stacked on the sample book club, used by the
// previews.
// ---------------------------------------------------------------------------

@Composable
internal fun GroupBitsSample() {
    // Members are read by index, so the sample needs at least three members; the one at index 0 is
    // not shown.
    val m = SampleGroups.bookClub.members
    Column(
        modifier = Modifier
            .background(Ice.bg)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        GroupSystemNotice("Alice added Bob and Carol")
        // A non-null no-op callback is passed so that the 'Open' action word is rendered.
        GroupSystemNotice("This group moved to a new group", "Open", {})
        SenderLabel(m[1].accountId, m[1].title, null, {})
        SenderLabel(m[2].accountId, m[2].title, null, {})
        GroupComposerNotice("Only admins can send messages")
    }
}

/**
 * Renders the sample under the ice palette at a 360dp phone width.
 */
@Preview(showBackground = true, backgroundColor = 0xFF08111F, widthDp = 360, heightDp = 460)
@Composable
private fun GroupBitsDarkPreview() = IceChatTheme(IceAppearance(palette = IcePalettes.ice)) { GroupBitsSample() }

/**
 * Renders the same sample under the glacier palette, so both palettes can be checked side by side.
 */
@Preview(showBackground = true, backgroundColor = 0xFFEAF2F7, widthDp = 360, heightDp = 460)
@Composable
private fun GroupBitsGlacierPreview() = IceChatTheme(IceAppearance(palette = IcePalettes.glacier)) { GroupBitsSample() }
