package org.taltanex.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.taltanex.chat.ui.theme.Ice

/**
 * Pill-shaped row of reaction choices. The entry equal to selected is highlighted, and a null
 * selected highlights none.
 */
@Composable
fun ReactionBar(
    emoji: List<String>,
    selected: String?,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .background(Ice.surface)
            .border(1.dp, Ice.line, CircleShape)
            .padding(horizontal = 6.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Every entry equal to selected is highlighted, so duplicate entries light up together.
        emoji.forEach { e ->
            val mine = e == selected
            // Tapping always reports the emoji through onPick, even when it is already selected.
            // Only the spoken label changes to "Remove", so the caller decides whether a second
            // pick clears the reaction.
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(if (mine) Ice.accent.copy(alpha = 0.25f) else Color.Transparent)
                    .border(1.dp, if (mine) Ice.accent.copy(alpha = 0.7f) else Color.Transparent, CircleShape)
                    .clickable(role = Role.Button) { onPick(e) }
                    .semantics { contentDescription = if (mine) "Remove $e" else "React $e" },
                contentAlignment = Alignment.Center,
            ) { Text(e, fontSize = 22.sp, lineHeight = 26.sp) }
        }
    }
}

/** Small "Forwarded" tag shown above a message. */
@Composable
fun ForwardedLabel(modifier: Modifier = Modifier) {
    // The description replaces the arrow glyph for screen readers.
    Text(
        "↪ Forwarded",
        modifier = modifier
            .padding(bottom = 4.dp)
            .semantics { contentDescription = "Forwarded message" },
        color = Ice.dim, fontSize = 11.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp,
    )
}
