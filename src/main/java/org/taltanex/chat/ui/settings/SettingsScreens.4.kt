package org.taltanex.chat.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import org.taltanex.chat.ui.components.iceGlow
import org.taltanex.chat.ui.theme.iceFont
import org.taltanex.chat.ui.theme.Ice

// A small bordered pill whose colour and label follow the given status;
// it glows only while the status is "active".
@Composable
private fun StatusBadge(status: String) {
    // Matching is exact and case-sensitive, so "Active", an empty string or any unknown status all
    // fall through to the danger colour.
    val c = when (status) {
        "active" -> Ice.accent; "grace" -> Ice.soft; else -> Ice.danger
    }
    // Fill and border reuse the same colour at 15% and 50% alpha. The label is uppercased only for
    // display, and its colour is Ice.soft for both "active" and "grace".
    Box(
        Modifier.iceGlow(CircleShape, enabled = status == "active")
            .clip(CircleShape).background(c.copy(alpha = 0.15f))
            .border(1.dp, c.copy(alpha = 0.5f), CircleShape)
            .padding(horizontal = 12.dp, vertical = 4.dp)
    ) { Text(status.uppercase(), color = if (status == "active") Ice.soft else if (status == "grace") Ice.soft else Ice.danger, style = iceFont(TextStyle(fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.3.em, lineHeight = 15.sp))) }
}
