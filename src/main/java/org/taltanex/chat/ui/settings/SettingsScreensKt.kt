package org.taltanex.chat.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.taltanex.chat.ui.components.GlassCard
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.Snowflake
import org.taltanex.chat.ui.components.Spinner
import org.taltanex.chat.ui.theme.Ice

// Status block: a glass card with a spinner, check, warning or snowflake icon
// above a centred title and text.
@Composable
private fun StatusBlock(
    title: String,
    text: String,
    spinner: Boolean = false,
    ok: Boolean = false,
    failed: Boolean = false,
) {
    // The highlight follows ok alone, so a card with both spinner and ok set is highlighted while
    // still showing the spinner.
    GlassCard(modifier = Modifier.fillMaxWidth(), highlight = ok) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(8.dp))
            // The flags are checked in this order, so spinner wins over ok and ok over failed.
            // With no flag set, the snowflake shows as the idle icon.
            if (spinner) {
                Spinner(size = 32.dp, strokeWidth = 3.dp)
            } else if (ok) {
                IceIcon(
                    name = IceIcons.check,
                    size = 32.dp,
                    color = Ice.success,
                    strokeWidth = 2.2f,
                )
            } else if (failed) {
                IceIcon(
                    name = IceIcons.warning,
                    size = 32.dp,
                    color = Ice.danger,
                )
            } else {
                // Every branch draws its icon at 32.dp, so switching state leaves the card's
                // height unchanged.
                Snowflake(size = 32.dp, color = Ice.soft)
            }
            Spacer(Modifier.height(16.dp))
            Text(
                title,
                color = Ice.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.Light,
                textAlign = TextAlign.Center,
                lineHeight = 26.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text,
                color = Ice.dim,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}
