/*
 * Draws two pieces of the device settings UI: a small outlined pill label, and a modal that
 * renames this device. The modal keeps the edited name in local Compose state, limits it to 64
 * characters, and passes it to onSave only when the user taps Save.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceInput
import org.taltanex.chat.ui.components.IceModal
import org.taltanex.chat.ui.theme.Ice
import kotlin.text.take
import kotlin.text.isNotBlank

// ── Local primitives ───────────────────────────────────────────────────

@Composable
private fun Pill(text: String, color: Color) {
    // Order matters: the text is clipped to a circle, then given a border in the same color at
    // half opacity, and the padding is applied inside that border.
    Text(
        text,
        Modifier
            .clip(CircleShape)
            .border(1.dp, color.copy(alpha = 0.5f), CircleShape)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 14.sp,
    )
}

// ── Rename ─────────────────────────────────────────────────────────────

@Composable
private fun RenameDeviceModal(
    current: String,
    onClose: () -> Unit,
    onSave: (String) -> Unit,
) {
    // The draft is seeded from current only once, so a new current does not reset text the user is
    // already editing.
    var name by remember { mutableStateOf(current) }
    // The modal is always open; the caller shows or hides it by composing this function or not.
    IceModal(
        open = true,
        title = "Rename this device",
        onClose = onClose,
        footer = null,
    ) {
        Text(
            "Your other devices see this name. It's end-to-end encrypted.",
            color = Ice.dim,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
        Spacer(Modifier.height(12.dp))
        // Device names are capped at 64 characters
        IceInput(name, { name = it.take(64) }, label = "Device name", placeholder = "Pixel 9")
        Spacer(Modifier.height(16.dp))
        // The action buttons sit in the body because footer is null; weight(1f) on each makes them
        // equal width.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            IceButton(
                "Cancel",
                onClick = onClose,
                kind = IceButtonKind.Ghost,
                size = IceButtonSize.Md,
                modifier = Modifier.weight(1f),
            )
            // Whitespace-only names disable Save, but the name is not trimmed, so " Pixel " is
            // saved as typed. onClose runs before onSave, which receives the name captured at the
            // time of the tap.
            IceButton(
                "Save",
                onClick = { onClose(); onSave(name) },
                enabled = name.isNotBlank(),
                size = IceButtonSize.Md,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
