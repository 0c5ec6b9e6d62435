/*
 * Reusable Compose pieces that share the Ice palette: an uppercase section label, a title with an
 * optional subtitle, a centered snowflake rotated by a caller-given angle with a caption, and an
 * empty-list placeholder. None holds state, so callers pass every value, including the rotation
 * angle, on each recomposition.
 */
package org.taltanex.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.iceFont

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Snowflake(12.dp, Ice.soft)
        Text(
            text.uppercase(),
            color = Ice.soft,
            style = iceFont(TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.3.em, lineHeight = 16.sp))
        )
    }
}

@Composable
fun Title(text: String, subtitle: String? = null) {
    Text(text, color = Ice.text, fontSize = 30.sp, fontWeight = FontWeight.Light)
    // The gap and subtitle are skipped only for null, so an empty subtitle still adds the 8dp
    // spacer.
    if (subtitle != null) {
        Spacer(Modifier.height(8.dp))
        Text(subtitle, color = Ice.dim, fontSize = 15.sp, lineHeight = 21.sp)
    }
}

@Composable
fun Freezing(text: String, angle: Float) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Snowflake(96.dp, Ice.soft, Modifier.rotate(angle), true)
        Spacer(Modifier.height(28.dp))
        Text(text, color = Ice.text, fontSize = 18.sp, fontWeight = FontWeight.Light)
    }
}

/** Placeholder for an empty list: a snowflake, [title], an optional [body] and an optional [action]. */
@Composable
fun EmptyState(title: String, modifier: Modifier = Modifier, body: String? = null, action: (@Composable () -> Unit)? = null) {
    // The 32dp padding is added after the caller's modifier chain, so it sits inside whatever size
    // the caller set.
    Column(modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Snowflake(48.dp, Ice.soft)
        Spacer(Modifier.height(16.dp))
        Text(title, color = Ice.text, fontSize = 16.sp, fontWeight = FontWeight.Light, textAlign = TextAlign.Center)
        if (body != null) {
            Spacer(Modifier.height(8.dp))
            Text(body, color = Ice.dim, fontSize = 13.sp, lineHeight = 18.sp, textAlign = TextAlign.Center)
        }
        // A null action adds neither the slot nor its 20dp spacer.
        if (action != null) {
            Spacer(Modifier.height(20.dp))
            action()
        }
    }
}
