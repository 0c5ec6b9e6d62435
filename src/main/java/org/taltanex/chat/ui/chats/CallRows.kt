/*
 * Renders one call-log entry as a compact, pill-shaped row inside a chat. callRowLabel builds the
 * row's text from the entry's direction, media kind and outcome, and uses callDuration for
 * answered calls. CallRecordRow lays that label out with an icon and the local start time. Tapping
 * the row passes the entry's video flag back through onCall. Two previews draw a fixed list of
 * sample entries under the default and glacier palettes.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import org.taltanex.chat.core.CallLogEntry
import org.taltanex.chat.core.CallOutcome
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.IceAppearance
import org.taltanex.chat.ui.theme.IceChatTheme
import org.taltanex.chat.ui.theme.IcePalettes
import org.taltanex.chat.ui.theme.iceFont

/// Chat-level call record: a compact, centered call row.
fun callDuration(secs: Int): String {
    // Integer division splits the total into hours, minutes and seconds; for example 3725 gives 1,
    // 2 and 5.
    val h = secs / 3600; val m = (secs % 3600) / 60; val s = secs % 60
    // The hour field appears only when it is non-zero, so 252 formats as "4:12" and 3725 as
    // "1:02:05".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

fun callRowLabel(c: CallLogEntry): String {
    val kind = if (c.video) "video call" else "voice call"
    // Missed calls return early without a direction or detail, so the MISSED branch below only
    // keeps the when exhaustive.
    if (c.outcome == CallOutcome.MISSED) return "Missed $kind"
    val dir = if (c.outgoing) "Outgoing" else "Incoming"
    val how = when (c.outcome) {
        // An outgoing voice call of 252 seconds therefore reads "Outgoing voice call · 4:12".
        CallOutcome.ANSWERED -> callDuration(c.durationSecs.toInt())
        CallOutcome.DECLINED -> "Declined"
        CallOutcome.NO_ANSWER -> "No answer"
        CallOutcome.CANCELLED -> "Cancelled"
        CallOutcome.BUSY -> "Busy"
        CallOutcome.FAILED -> "Failed"
        CallOutcome.ANSWERED_ELSEWHERE -> "Answered on another device"
        CallOutcome.MISSED -> ""
    }
    return "$dir $kind · $how"
}

@Composable
fun CallRecordRow(c: CallLogEntry, onCall: (Boolean) -> Unit) {
    val missed = c.outcome == CallOutcome.MISSED
    val label = callRowLabel(c)
    // startedAt is read as epoch milliseconds and shown as a short time in the device's default
    // locale and time zone.
    val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(c.startedAt.toLong()))
    // Missed calls switch the icon tint, text colour, background and border to the danger colour,
    // so they stand out from other outcomes.
    val tint = if (missed) Ice.danger else Ice.soft
    Box(
        Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier
                .widthIn(max = 320.dp)
                .clip(CircleShape)
                .background(if (missed) Ice.danger.copy(alpha = 0.10f) else Ice.card.copy(alpha = 0.7f))
                .border(1.dp, if (missed) Ice.danger.copy(alpha = 0.45f) else Ice.line, CircleShape)
                .clickable(role = Role.Button) { onCall(c.video) }
                .semantics { contentDescription = "$label at $time. Call back" }
                .padding(horizontal = 12.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            IceIcon(if (c.video) IceIcons.video else IceIcons.calls, size = 13.dp, tint = tint)
            Text(
                label,
                color = if (missed) Ice.danger else Ice.text,
                style = iceFont(TextStyle(fontSize = 11.sp, fontFeatureSettings = "tnum", lineHeight = 16.sp)),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            Text(time, color = Ice.dim, fontSize = 10.sp, lineHeight = 16.sp)
        }
    }
}

@Preview @Composable private fun CallRowsPreview() { IceChatTheme(IceAppearance()) { CallRowsSample() } }
@Preview @Composable private fun CallRowsGlacierPreview() { IceChatTheme(IceAppearance(palette = IcePalettes.glacier)) { CallRowsSample() } }

/**
 * Every sample shares the same fixed values apart from direction, media kind, duration and
 * outcome, and the flag before the outcome is true only for missed calls.
 */
private fun previewEntry(outgoing: Boolean, video: Boolean, outcome: CallOutcome, secs: UInt = 0u) =
    CallLogEntry(1L, ByteArray(16), 1uL, video, outgoing, 1_760_000_000_000uL, secs, outcome == CallOutcome.MISSED, outcome)

@Composable
private fun CallRowsSample() {
    // The column aligns to the start, yet each row still centres itself through its full-width
    // Box.
    Column(
        Modifier.background(Ice.bg).padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        CallRecordRow(previewEntry(true, false, CallOutcome.ANSWERED, 252u)) {}
        CallRecordRow(previewEntry(false, true, CallOutcome.ANSWERED, 45u)) {}
        CallRecordRow(previewEntry(false, false, CallOutcome.MISSED)) {}
        CallRecordRow(previewEntry(true, true, CallOutcome.NO_ANSWER)) {}
        CallRecordRow(previewEntry(true, false, CallOutcome.DECLINED)) {}
        CallRecordRow(previewEntry(true, false, CallOutcome.CANCELLED)) {}
    }
}
