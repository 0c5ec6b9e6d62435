/*
 * Dark ice-blue color constants, plus translucent copies of the card and accent colors for glass
 * panels, own bubbles and glows.
 */
package org.taltanex.chat.ui.theme

import androidx.compose.ui.graphics.Color

// Ice palette
val IceBg = Color(0xFF050B14)
val IceDeep = Color(0xFF0A1220)
val IceSurface = Color(0xFF0D1826)
val IceCard = Color(0xFF101D2E)
/**
 * The leading byte is alpha, so unlike the other base colors this line color is partly
 * transparent.
 */
val IceLine = Color(0x2638BDF8)
val IceAccent = Color(0xFF0EA5E9)
val IceSoft = Color(0xFF7DD3FC)
val IceText = Color(0xFFE2F3FF)
val IceDim = Color(0xFF64809A)
val IceDanger = Color(0xFFF87171)
val IceSuccess = Color(0xFF34D399)

// Translucent companions for glass / glows
val IceGlass = IceCard.copy(alpha = 0.80f)
val IceBubbleOwn = IceAccent.copy(alpha = 0.20f)
val IceBubbleOwnBorder = IceAccent.copy(alpha = 0.40f)
val IceGlow = IceAccent.copy(alpha = 0.35f)
val IceGlowSoft = IceAccent.copy(alpha = 0.15f)
