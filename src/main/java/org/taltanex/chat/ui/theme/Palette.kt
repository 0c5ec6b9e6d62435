package org.taltanex.chat.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

/** Active palette, provided at the theme root. */
val LocalIcePalette = staticCompositionLocalOf { IcePalettes.ice }

/**
 * Re-tints this palette to the accent [c]. `text`/`dim` stay theme-tuned to keep
 * legibility on the existing backgrounds.
 */
fun IcePalette.withAccent(c: Color): IcePalette {
    val soft = lerp(c, if (light) Color.Black else Color.White, 0.3f)   // tint of the accent towards the theme's contrast colour
    // Bright accents get black content and dark accents get white, so labels stay readable on the
    // accent.
    val onAccent = if (c.luminance() > 0.18f) Color.Black else Color.White
    // Light themes flatten the tint onto white into an opaque fill; dark themes keep a translucent
    // fill over the background.
    val bubbleOwn = if (light) c.copy(alpha = 0.15f).compositeOver(Color.White) else c.copy(alpha = 0.2f)
    // Backdrop tones pick up a little of the accent.
    val bloom = lerp(deep, c, 0.16f)
    val bgBottom = lerp(bg, c, 0.08f)
    return copy(
        // Midnight keeps its own neutral line colour.
        line = if (id == "midnight") line else c.copy(alpha = if (light) 0.2f else 0.15f),
        accent = c, soft = soft, onAccent = onAccent,
        bubbleOwn = bubbleOwn,
        bubbleOwnBorder = c.copy(alpha = 0.4f),
        glow = c.copy(alpha = 0.35f),
        glowSoft = c.copy(alpha = 0.15f),
        callTop = bloom, callMid = bgBottom,
    ).let {
        // Midnight keeps its own grey bubble fill and border.
        if (id == "midnight") it.copy(bubbleOwn = this.bubbleOwn, bubbleOwnBorder = this.bubbleOwnBorder) else it
    }
}
