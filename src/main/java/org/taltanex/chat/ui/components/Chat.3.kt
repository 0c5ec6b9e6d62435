package org.taltanex.chat.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.taltanex.chat.ui.theme.Ice

/** ✓ for sent, ✓✓ for delivered, accent-coloured ✓✓ once read — a hollow dim
 *  circle while sending, and "!" when sending failed. */
@Composable
fun StatusTicks(status: BubbleStatus, modifier: Modifier = Modifier) {
    when (status) {
        BubbleStatus.Sending ->
            Box(modifier.size(10.dp).border(1.dp, Ice.dim, CircleShape)
                .semantics { contentDescription = "Sending" })
        BubbleStatus.Failed ->
            Text("!",
                modifier.semantics { contentDescription = "Failed to send" },
                color = Ice.danger, fontSize = 10.sp, lineHeight = 15.sp)
        else -> {
            // Two ticks for every status reaching this branch except Sent, so Delivered and Read
            // both draw a pair.
            val double = status != BubbleStatus.Sent
            val tint = if (status == BubbleStatus.Read) Ice.accent else Ice.dim
            // The spoken label follows the same rule as the drawn ticks.
            val label =
                if (status == BubbleStatus.Read) "Read"
                else if (double) "Delivered" else "Sent"
            // Box stacks its children, so the second tick starts 4dp in and overlaps the first;
            // 4dp offset + 12dp icon gives the 16dp width, against 12dp for a single tick.
            Box(modifier.size(if (double) 16.dp else 12.dp, 12.dp)
                .semantics { contentDescription = label }) {
                IceIcon(IceIcons.check, size = 12.dp, tint = tint, strokeWidth = 2f)
                if (double) IceIcon(IceIcons.check, size = 12.dp, tint = tint,
                    strokeWidth = 2f, modifier = Modifier.padding(start = 4.dp))
            }
        }
    }
}

/** The muted time + tick line under a bubble. */
@Composable
fun BubbleFooter(time: String, own: Boolean, status: BubbleStatus?, disappearing: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A timer icon marks a message that will disappear.
        if (disappearing) {
            IceIcon(IceIcons.timer, size = 11.dp, tint = Ice.dim,
                contentDescription = "Disappearing")
        }
        Text(time, color = Ice.dim, fontSize = 10.sp, lineHeight = 15.sp)
        // Ticks appear only on the user's own bubbles with a known status; a null status leaves
        // just the time.
        if (own && status != null) StatusTicks(status)
    }
}
