package org.taltanex.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.taltanex.chat.ui.theme.Ice

/**
 * Shows a row of reaction chips and calls [onTap] with the chip the user taps.
 */
@Composable
fun ReactionPills(
    reactions: List<ReactionChip>,
    own: Boolean,
    onTap: (ReactionChip) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list renders nothing, so no padded row takes up space under the message.
    if (reactions.isEmpty()) return
    // Chips for the user's own message pack toward the end edge and others toward the start,
    // spaced 4.dp apart either way.
    Row(
        modifier.fillMaxWidth().padding(start = 6.dp, top = 4.dp, end = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(
            4.dp, if (own) Alignment.End else Alignment.Start,
        ),
        verticalAlignment = Alignment.Top,
    ) {
        // Each chip is its own button, and onTap receives the whole chip, including its mine flag.
        reactions.forEach { r ->
            Row(
                modifier =
                    Modifier
                        .clip(CircleShape)
                        .background(
                            if (r.mine) Ice.accent.copy(alpha = 0.22f) else Ice.card.copy(alpha = 0.9f),
                        )
                        .border(
                            1.dp,
                            if (r.mine) Ice.accent.copy(alpha = 0.6f) else Ice.line,
                            CircleShape,
                        )
                        .clickable(role = Role.Button) { onTap(r) }
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                        .semantics {
                            // Screen readers hear the emoji and the count even when the count is
                            // hidden, e.g. emoji, 1 and mine reads as "<emoji> 1, yours. Tap to
                            // remove".
                            contentDescription =
                                "${r.emoji} ${r.count}" +
                                (if (r.mine) ", yours. Tap to remove" else "")
                        },
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(r.emoji, fontSize = 13.sp, lineHeight = 18.sp)
                // A single reaction of one's own shows no number.
                if (r.count > 1 || !r.mine) {
                    Text(
                        r.count.toString(),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 16.sp,
                        color = if (r.mine) Ice.soft else Ice.dim,
                    )
                }
            }
        }
    }
}
