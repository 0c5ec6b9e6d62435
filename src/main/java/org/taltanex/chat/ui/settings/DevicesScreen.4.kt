/*
 * Draws a status card for a HistoryProgress value: a row with a spinner or a result icon, the
 * DevicesText.banner text and one action, plus a thin progress bar while work is still running.
 * Everything shown comes from p.finished, p.error and p.percent, and the card keeps no state, so
 * callers update it by recomposing with a new value.
 */
package org.taltanex.chat.ui.settings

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import org.taltanex.chat.data.devices.HistoryProgress
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.Spinner
import org.taltanex.chat.ui.theme.Ice

@Composable
fun HistoryBanner(
    p: HistoryProgress,
    onCancel: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A non-null error changes only the border tint to the danger colour; the progress fill below
    // always uses Ice.accent.
    val accent = if (p.error == null) Ice.accent else Ice.danger
    // The banner text is also set as the card's content description, so accessibility services
    // read the same status that is shown on screen.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Ice.card.copy(alpha = 0.85f))
            .border(1.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .semantics { contentDescription = DevicesText.banner(p) },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // A finished run shows a green check when error is null and a red warning otherwise;
            // an unfinished one shows the spinner instead.
            if (p.finished) {
                IceIcon(
                    if (p.error == null) IceIcons.check else IceIcons.warning,
                    size = 16.dp,
                    color = if (p.error == null) Ice.success else Ice.danger,
                )
            } else {
                Spinner(size = 14.dp)
            }
            // weight(1f) gives the text the leftover width so it wraps, which keeps the action
            // pinned at the end of the row.
            Text(
                DevicesText.banner(p),
                color = Ice.text,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                modifier = Modifier.weight(1f),
            )
            // The label and the callback both switch on p.finished, so Close always calls
            // onDismiss and Cancel always calls onCancel.
            Text(
                if (p.finished) "Close" else "Cancel",
                color = Ice.soft,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp,
                modifier = Modifier
                    .clip(CircleShape)
                    .then(if (p.finished) Modifier.clickable(role = Role.Button, onClick = onDismiss) else Modifier.clickable(role = Role.Button, onClick = onCancel))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
        // The track and bar are dropped once finished, so the card shrinks to the single row.
        if (!p.finished) {
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(CircleShape)
                    .background(Ice.line),
                contentAlignment = Alignment.TopStart,
            ) {
                // The fill fraction is percent / 100, so 40 fills 0.4 of the track; percent is
                // expected to lie between 0 and 100.
                Box(
                    Modifier
                        .fillMaxWidth(p.percent / 100f)
                        .height(3.dp)
                        .clip(CircleShape)
                        .background(Ice.accent)
                )
            }
        }
    }
}
