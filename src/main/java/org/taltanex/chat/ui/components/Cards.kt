/*
 * Draws a rounded, translucent card whose content column uses the theme text color, and makes it
 * clickable only when onClick is given. One interaction source is shared by the click handler and
 * the press tracking, so the border color and press scale respond to the same touches. Modifier
 * order matters: clip comes before background so the fill stays within the rounded shape, and
 * padding comes last so content sits inside the border and the touch area.
 */
package org.taltanex.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.taltanex.chat.ui.theme.Ice

@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    glow: Boolean = false,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    val interaction = remember { MutableInteractionSource() }
    // With no onClick nothing is attached to this source, so pressed stays false.
    val pressed by interaction.collectIsPressedAsState()
    // Glow takes priority over press: with glow true and the card pressed, the border alpha is
    // 0.5, not 0.4.
    val borderColor = when {
        glow -> Ice.accent.copy(alpha = 0.5f)
        onClick != null && pressed -> Ice.accent.copy(alpha = 0.4f)
        else -> Ice.line
    }

    Column(
        modifier = modifier
            .then(if (onClick != null) Modifier.pressScale(interaction, 0.99f) else Modifier)
            .iceGlow(shape = shape, enabled = glow)
            .clip(shape)
            .background(Ice.card.copy(alpha = 0.8f))
            .border(1.dp, borderColor, shape)
            .then(
                if (onClick != null) {
                    // A null indication turns off the default ripple, so press feedback comes only
                    // from the border color and pressScale.
                    Modifier.clickable(
                        interactionSource = interaction,
                        indication = null,
                        role = Role.Button,
                        onClick = onClick,
                    )
                } else Modifier
            )
            .padding(contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Content that sets no color of its own is drawn in Ice.text.
        CompositionLocalProvider(LocalContentColor provides Ice.text) { content() }
    }
}
