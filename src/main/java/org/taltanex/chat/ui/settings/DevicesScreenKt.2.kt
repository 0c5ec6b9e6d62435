/*
 * Renders a settings card that shows the device allowance and, for a caller who may manage
 * devices, a button to link another one. A null allowance gives a generic "Devices" heading with
 * an empty subtitle. A small helper picks a laptop or phone icon from a platform string, ignoring
 * case.
 */
package org.taltanex.chat.ui.settings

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
import org.taltanex.chat.data.devices.DeviceAllowance
import org.taltanex.chat.ui.components.GlassCard
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIconDef
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.theme.Ice

// ── Allowance card ──────────────────────────────────────────────────────────

@Composable
private fun AllowanceCard(
    allowance: DeviceAllowance?,
    canManage: Boolean,
    onLink: () -> Unit,
) {
    GlassCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text column all the width the icon leaves, so the icon stays at
            // the row's right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    allowance?.let { DevicesText.allowance(it) } ?: "Devices",
                    color = Ice.text, fontSize = 18.sp, fontWeight = FontWeight.Light, lineHeight = 24.sp,
                )
                // With no allowance this Text is still composed, just with empty text.
                Text(
                    allowance?.let { "On ${DevicesText.tierName(it.tier)}" } ?: "",
                    color = Ice.dim, fontSize = 11.sp, lineHeight = 16.sp,
                )
            }
            IceIcon(kind = IceIcons.phone, size = 22.dp, tint = Ice.soft)
        }
        Spacer(Modifier.height(12.dp))
        // A caller without manage rights sees only instructions that point to the phone, and no
        // link button is composed.
        if (!canManage) {
            Text(
                "Link new devices from your phone: Settings \u2192 Devices \u2192 Link new device.",
                color = Ice.dim, fontSize = 12.sp, lineHeight = 17.sp,
            )
        } else {
            // The warning shows only when the allowance is known and full, because a null
            // allowance makes the test false.
            if (allowance?.full == true) {
                Text(
                    DevicesText.limitReached(allowance),
                    color = Ice.danger, fontSize = 12.sp, lineHeight = 17.sp,
                )
                // The gap is added only with the warning, so the button sits directly under the
                // spacer otherwise.
                Spacer(Modifier.height(8.dp))
            }
            // Enabled uses the reverse of the warning's test, so a null allowance leaves the
            // button enabled and only a known full allowance disables it.
            IceButton(
                text = "Link new device",
                onClick = onLink,
                kind = IceButtonKind.Ghost,
                size = IceButtonSize.Md,
                enabled = allowance?.full != true,
                leftGlyph = IceIcons.qr,
            )
        }
    }
}

// Web sessions show a laptop; every other platform shows a phone.
private fun platformIcon(p: String): IceIconDef =
    if (p.lowercase() == "web") IceIcons.laptop else IceIcons.phone
