package org.taltanex.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.taltanex.chat.ui.theme.Ice
import kotlin.math.roundToInt

// Attachment tile composable: a clickable row that shows a file icon, its name,
// its size and an optional progress bar.
@Composable
fun AttachmentTile(
    fileName: String,
    size: String,
    modifier: Modifier = Modifier,
    progress: Float? = null, // 0..1, shown as a percentage and a bar
    remote: Boolean = false, // peer file: show a download glyph
    onOpen: (() -> Unit)? = null,
) {
    // Clamp before scaling so out-of-range progress still gives 0..100, for example 0.456 gives
    // 46, 1.3 gives 100 and -0.2 gives 0. Null progress hides both the percentage and the bar.
    val pct = progress?.let { (it.coerceIn(0f, 1f) * 100).roundToInt() }
    // The same source feeds clickable and the pressed state. With indication set to null there is
    // no ripple, so the border colour is the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val shape = RoundedCornerShape(12.dp)
    // Clip comes before background and border so both follow the rounded shape. The tile fills its
    // parent up to 256dp, and clickable sits outside the padding so the whole tile takes taps.
    Row(
        modifier = modifier
            .widthIn(max = 256.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(Ice.inset)
            .border(1.dp, if (pressed) Ice.accent.copy(alpha = 0.4f) else Ice.line, shape)
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = { onOpen?.invoke() },
                enabled = onOpen != null,
                role = Role.Button,
            )
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp))
                .background(Ice.accent.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) { IceIcon(if (remote) IceIcons.download else IceIcons.file, tint = Ice.soft) }
        // Weight gives the name column the leftover width, so long names end in an ellipsis
        // instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = fileName,
                color = Ice.text,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                IceIcon(IceIcons.lock, size = 10.dp, tint = Ice.dim)
                // Weight pushes the percentage to the row's end.
                Text(
                    text = size,
                    color = Ice.dim,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                if (pct != null) Text("$pct%", color = Ice.soft, fontSize = 11.sp, lineHeight = 16.sp)
            }
            if (pct != null) {
                Box(
                    modifier = Modifier.padding(top = 4.dp).fillMaxWidth().height(4.dp)
                        .clip(CircleShape).background(Ice.highlight.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Width comes from the rounded pct, so the bar always matches the label, and
                    // 0% draws nothing.
                    Box(modifier = Modifier.fillMaxHeight().fillMaxWidth(pct / 100f).clip(CircleShape).background(Ice.accent))
                }
            }
        }
    }
}
