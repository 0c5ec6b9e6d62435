/*
 * Defines the app's fixed set of colour palettes, each an IcePalette built from an id, a display
 * name, a light flag and a run of colours. all keeps them in a fixed order, and of(id) turns a
 * stored id back into a palette. ice takes named colour constants, while the other palettes give
 * ARGB values inline. accents is a separate list of swatches, not tied to any palette.
 */
package org.taltanex.chat.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver

object IcePalettes {
    /**
     * ice is what of() falls back to and what LocalIcePalette defaults to. It is the only palette
     * here that passes glass.
     */
    val ice = IcePalette(
        "ice", "Ice", false, IceBg, IceDeep, IceSurface, IceCard, IceLine,
        IceAccent, IceSoft, IceText, IceDim, IceDanger, IceSuccess,
        glass = IceGlass, bubbleOwn = IceBubbleOwn, bubbleOwnBorder = IceBubbleOwnBorder,
        glow = IceGlow, glowSoft = IceGlowSoft,
        callTop = Color(0xFF16324A), callMid = Color(0xFF0B1A2A),
    )
    /**
     * Positional order is id, name, light, bg, deep, surface, card, line, accent, soft,
     * text, dim, danger, success; the palettes below use the same order, and fields not passed
     * keep the constructor defaults.
     */
    val sakura = IcePalette(
        "sakura", "Sakura", false, Color(0xFF140810), Color(0xFF1F0D18), Color(0xFF22101C), Color(0xFF2A1222),
        Color(0x26F9A8D4), Color(0xFFF472B6), Color(0xFFF9A8D4), Color(0xFFFFE6F2),
        Color(0xFFA8809A), Color(0xFFFB7185), Color(0xFF34D399),
    )
    /**
     * Like sakura, aurora passes no glass, bubble, glow or call colours, so those keep the
     * constructor defaults instead of following its own accent.
     */
    val aurora = IcePalette(
        "aurora", "Aurora", false, Color(0xFF04110F), Color(0xFF071A17), Color(0xFF0A1F1B), Color(0xFF0C2420),
        Color(0x265EEAD4), Color(0xFF2DD4BF), Color(0xFF99F6E4), Color(0xFFE0FFF8),
        Color(0xFF6E9890), Color(0xFFF87171), Color(0xFF4ADE80),
    )
    /**
     * The alpha byte 0x26 on line is 38/255, about 0.15. That is the same strength withAccent
     * gives line on dark palettes.
     */
    val ember = IcePalette(
        "ember", "Ember", false, Color(0xFF140B05), Color(0xFF1F1209), Color(0xFF251509), Color(0xFF2A1A0E),
        Color(0x26FDBA74), Color(0xFFFB923C), Color(0xFFFDBA74), Color(0xFFFFF1E6),
        Color(0xFFA58670), Color(0xFFF87171), Color(0xFF34D399),
    )
    /**
     * danger and success are set per palette. Amethyst uses the same pair as sakura.
     */
    val amethyst = IcePalette(
        "amethyst", "Amethyst", false, Color(0xFF0D0817), Color(0xFF150D24), Color(0xFF1A112B), Color(0xFF1E1533),
        Color(0x26C4B5FD), Color(0xFFA78BFA), Color(0xFFC4B5FD), Color(0xFFF1EBFF),
        Color(0xFF8F84AE), Color(0xFFFB7185), Color(0xFF34D399),
    )
    // True-black theme.
    val midnight = IcePalette(
        "midnight", "Midnight", false,
        bg = Color.Black, deep = Color.Black, surface = Color(0xFF0B0C0E),
        card = Color(0xFF121417), line = Color(0x1FFFFFFF),
        accent = Color(0xFF38BDF8), soft = Color(0xFF7DD3FC), text = Color(0xFFE8EEF4),
        dim = Color(0xFF808B97), danger = Color(0xFFF87171), success = Color(0xFF34D399),
        bubbleOwn = Color(0xFF1F2328), bubbleOwnBorder = Color(0xFF2C3238),
        callTop = Color(0xFF0B1620), callMid = Color.Black,
    )
    // Light theme
    val glacier = IcePalette(
        "glacier", "Glacier", light = true,
        bg = Color(0xFFF3F8FC), deep = Color(0xFFE6F0F8), surface = Color.White, card = Color.White,
        line = Color(0x330284C7), accent = Color(0xFF0284C7), soft = Color(0xFF0369A1),
        text = Color(0xFF0B1B2B), dim = Color(0xFF4F6679), danger = Color(0xFFC81E1E), success = Color(0xFF047857),
        bubbleOwn = Color(0xFF0284C7).copy(alpha = 0.15f).compositeOver(Color.White),
        bubbleOwnBorder = Color(0x4D0284C7), glow = Color(0x330284C7), glowSoft = Color(0x1A0284C7),
        callTop = Color(0xFFD3E7F5), callMid = Color(0xFFE6F0F8),
    )
    // Ordered list: ice, sakura, aurora, ember, amethyst, midnight, glacier
    val all = listOf(ice, sakura, aurora, ember, amethyst, midnight, glacier)
    /**
     * Returns the first palette whose id matches exactly, and the match is case-sensitive. An
     * unknown or empty id falls back to ice rather than failing. For example, of("glacier") gives
     * glacier, but of("Glacier") gives ice.
     */
    fun of(id: String): IcePalette = all.firstOrNull { it.id == id } ?: ice

    // Swatches offered for a custom accent.
    val accents: List<Color> = listOf(
        Color(0xFF0EA5E9), Color(0xFF06B6D4), Color(0xFF14B8A6), Color(0xFF10B981),
        Color(0xFF84CC16), Color(0xFFF59E0B), Color(0xFFF97316), Color(0xFFEF4444),
        Color(0xFFEC4899), Color(0xFFD946EF), Color(0xFF8B5CF6), Color(0xFF6366F1),
    )
}
