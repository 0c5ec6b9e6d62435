/*
 * Holds one colour theme as a set of named colours, some given and some worked out from the
 * others.
 */
package org.taltanex.chat.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * The derived defaults read the earlier parameters, so passing a new accent also changes the glow
 * and bubble colours; for example, callTop moves 16% of the way from deep toward accent.
 * copy(accent = x) keeps the old derived values.
 */
data class IcePalette(
    val id: String,
    val name: String,
    val light: Boolean,
    val bg: Color,
    val deep: Color,
    val surface: Color,
    val card: Color,
    val line: Color,
    val accent: Color,
    val soft: Color,
    val text: Color,
    val dim: Color,
    val danger: Color,
    val success: Color,
    val onAccent: Color = Color.Black,
    val highlight: Color = Color.White,
    val glass: Color = card.copy(alpha = 0.8f),
    val bubbleOwn: Color = accent.copy(alpha = 0.2f),
    val bubbleOwnBorder: Color = accent.copy(alpha = 0.4f),
    val glow: Color = accent.copy(alpha = 0.35f),
    val glowSoft: Color = accent.copy(alpha = 0.15f),
    val haze: Float = 1f,
    val callTop: Color = lerp(deep, accent, 0.16f),
    val callMid: Color = lerp(bg, accent, 0.08f)
)
