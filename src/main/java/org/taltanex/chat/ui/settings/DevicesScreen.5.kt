/*
 * Renders a card for choosing how many days of message history go to a new device and whether
 * photos and files are included, with size estimates. The composable holds no state of its own: it
 * reads LinkChoiceState and reports picks through onDays and onIncludeMedia. The caller must apply
 * those picks and pass back new state before the selection, toggle or estimate changes on screen.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.taltanex.chat.ui.components.GlassCard
import org.taltanex.chat.ui.components.IceToggle
import org.taltanex.chat.ui.components.PillOption
import org.taltanex.chat.ui.components.PillSelect
import org.taltanex.chat.ui.theme.Ice

// -- Transfer history --------------------------------------------------------

/** GlassCard transfer-history picker + IceToggle for media. */
@Composable
internal fun LinkHistoryChoice(
    state: LinkChoiceState,
    onDays: (Int?) -> Unit,
    onIncludeMedia: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    GlassCard(modifier = modifier.fillMaxWidth()) {
        Text(
            text = "Transfer message history",
            color = Ice.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Your messages are packed on this phone, encrypted with fresh keys and sent to the new device. Frozen Chat servers only see encrypted files that expire in 7 days.",
            color = Ice.dim,
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )
        // In the pill selector below, a null day count is encoded as "none". toIntOrNull turns
        // "none" back into null, so picking that pill calls onDays(null), while a value such as
        // "30" comes back as 30.
        Spacer(Modifier.height(12.dp))
        // Days selector
        PillSelect(
            options = DevicesText.historyOptions.map { (days, label) ->
                PillOption(value = days?.toString() ?: "none", label = label)
            },
            selected = state.days?.toString() ?: "none",
            onChange = { onDays(it.toIntOrNull()) },
            size = org.taltanex.chat.ui.components.PillSize.Sm,
        )
        // Include photos & files toggle (only when days != null)
        if (state.days != null) {
            // This spacer, the media row and the estimate appear only when days is non-null, so
            // choosing "none" shrinks the card to the heading, text and selector.
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start) {
                // weight(1f) gives the label column all width the toggle doesn't need, so the
                // toggle sits at the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Include photos and files",
                        color = Ice.text,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                    // Null unless media is switched on and an estimate exists, in which case no
                    // size line is drawn; otherwise the formatted size gets its first character
                    // uppercased.
                    val mediaBytesTotal = if (state.includeMedia) state.estimate?.mediaBytes else null
                    mediaBytesTotal?.let { bytes ->
                        Text(
                            text = DevicesText.size(bytes)
                                .replaceFirstChar { it.uppercase() },
                            color = Ice.dim,
                            fontSize = 11.sp,
                            lineHeight = 16.sp,
                        )
                    }
                }
                // Only reports the flipped value; the switch shows state.includeMedia, so it stays
                // put until the caller updates state.
                IceToggle(
                    on = state.includeMedia,
                    onToggle = onIncludeMedia,
                    contentDescription = "Include photos and files",
                )
            }
            // Size estimate line
            state.estimate?.let {
                Spacer(Modifier.height(8.dp))
                // Requires state.choice to be non-null whenever an estimate is present; the !!
                // throws otherwise.
                Text(
                    text = DevicesText.estimate(it, state.choice!!),
                    color = Ice.dim,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
            }
        }
    }
}
