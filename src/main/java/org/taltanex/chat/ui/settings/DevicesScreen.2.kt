/*
 * Draws one device entry from a DeviceItem as a row of a circular platform icon, a text column and
 * a trailing chevron. The card keeps no state of its own: it reads only the item's fields and
 * passes the caller's onClick into GlassCard.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.taltanex.chat.data.devices.DeviceItem
import org.taltanex.chat.ui.components.GlassCard
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.theme.Ice

/** One device as a glass card: platform icon, title, platform/last-active line and status pills. */
@Composable
private fun DeviceCard(d: DeviceItem, onClick: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth(), d.thisDevice, onClick, PaddingValues(14.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Clipping comes before background so the fill follows the circle, and the border is
            // given the same CircleShape so its outline matches the 40dp disc.
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Ice.surface)
                    .border(1.dp, Ice.accent.copy(alpha = 0.4f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is chosen by platformIcon from d.platform, and its content description
                // reuses platformLabel so screen readers announce the platform.
                IceIcon(
                    platformIcon(d.platform),
                    size = 20.dp,
                    tint = Ice.soft,
                    contentDescription = d.platformLabel,
                )
            }
            // The weight of 1f gives this column all leftover width, which keeps the chevron
            // pinned to the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    d.title,
                    color = Ice.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                )
                // The current device reads as, for example, "Android · Active now" and never calls
                // DevicesText.lastActive; any other device shows lastActiveAt formatted by that
                // call.
                Text(
                    d.platformLabel + " \u00b7 " +
                        (if (d.thisDevice) "Active now" else DevicesText.lastActive(d.lastActiveAt)),
                    color = Ice.dim,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
                // The two checks are independent, so a device can show both pills, one or none,
                // and the padded row stays in the layout even when empty.
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (d.thisDevice) Pill("This device", Ice.success)
                    if (d.holdsAccountKey) Pill("Can add devices", Ice.soft)
                }
            }
            Text("\u203a", color = Ice.dim, fontSize = 16.sp)
        }
    }
}
