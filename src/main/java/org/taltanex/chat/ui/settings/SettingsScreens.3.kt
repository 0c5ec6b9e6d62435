package org.taltanex.chat.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import org.taltanex.chat.core.License
import org.taltanex.chat.ui.components.GlassCard
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceTextLink
import org.taltanex.chat.ui.components.Spinner
import org.taltanex.chat.ui.components.StatChip
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.iceFont

/**
 * Card for the current licence with three states: loading while there is neither a licence nor an
 * error, error with a retry link, or the licence limits. The redeem and buy buttons appear in
 * every state.
 */
@Composable
private fun LicenceCard(
    license: License?,
    error: String?,
    deviceCount: Int?,
    onRedeem: () -> Unit,
    onBuy: () -> Unit,
    onRetry: () -> Unit,
) {
    GlassCard(Modifier.fillMaxWidth(), true) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weighted column takes the spare width, pushing the status badge to the end.
            Column(Modifier.weight(1f)) {
                Text(
                    "CURRENT TIER",
                    color = Ice.dim,
                    style = iceFont(TextStyle(fontSize = 10.sp, letterSpacing = 0.3.em, lineHeight = 15.sp)),
                )
                Spacer(Modifier.height(4.dp))
                // A null licence or tier shows a dash, and the text is uppercased.
                Text(
                    (license?.tier ?: "—").uppercase(),
                    color = Ice.soft,
                    style = iceFont(
                        TextStyle(
                            fontSize = 24.sp, fontWeight = FontWeight.ExtraLight,
                            letterSpacing = 0.2.em, lineHeight = 32.sp,
                        )
                    ),
                )
            }
            if (license != null) StatusBadge(license.status)
        }
        Spacer(Modifier.height(16.dp))
        // Branch order matters: a non-null licence always wins, so an error left over from an
        // earlier attempt is ignored once a licence exists.
        when {
            license == null && error == null -> {
                Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                    Spinner()
                }
            }
            license == null -> {
                // Only reached when error is non-null; the elvis just satisfies the compiler,
                // which does not narrow across when branches.
                Text(error ?: "", color = Ice.danger, fontSize = 12.sp, lineHeight = 16.sp)
                Spacer(Modifier.height(8.dp))
                IceTextLink("Try again", onClick = onRetry)
            }
            else -> {
                // Equal weights give the three chips the same width.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Shows "count / max" only when maxDevices is positive: count 2 with max 5
                    // gives "2 / 5", and a null count with max 0 gives "–".
                    StatChip(
                        { Icon(Icons.Outlined.PhoneAndroid, contentDescription = null) },
                        (deviceCount?.toString() ?: "–").let { c -> if (license.maxDevices > 0) "$c / ${license.maxDevices}" else c },
                        "Devices",
                        modifier = Modifier.weight(1f),
                    )
                    StatChip(
                        { Icon(Icons.Outlined.InsertDriveFile, contentDescription = null) },
                        fileSize(license.maxFileMb),
                        "Per file",
                        modifier = Modifier.weight(1f),
                    )
                    // Keeps at most the first ten characters of validUntil; a null value reads "No
                    // expiry".
                    StatChip(
                        { Icon(Icons.Outlined.Schedule, contentDescription = null) },
                        license.validUntil?.take(10) ?: "No expiry",
                        "Valid until",
                        gradient = true,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "Licences are anonymous: keys aren’t linked to any payment or personal details, so Frozen Chat doesn’t know who bought them.",
            color = Ice.dim,
            fontSize = 11.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            IceButton("Redeem key", onClick = onRedeem, size = IceButtonSize.Sm, modifier = Modifier.weight(1f))
            IceButton(
                "Buy key",
                onClick = onBuy,
                kind = IceButtonKind.Ghost,
                size = IceButtonSize.Sm,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
