package org.taltanex.chat.ui.theme

import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density

/** The seven size steps the font-size slider snaps to, small → 1.5×. */
val IceTextScales = listOf(0.85f, 0.92f, 1.0f, 1.1f, 1.2f, 1.35f, 1.5f)

/** The active text settings. */
val LocalIceFonts = staticCompositionLocalOf { IceTextSettings() }

/**
 * The user's chosen text family, or `null` when none is active. `null` means "leave every Text
 * on its own family".
 */
val LocalIceFontFamily = staticCompositionLocalOf<FontFamily?> { null }

/**
 * Apply the user's chosen font to this style when one is active. Only substitutes when the style
 * has no family or is still on the sans-serif family; any other explicit family is kept.
 */
@Composable
fun iceFont(style: TextStyle): TextStyle {
    // With no chosen family, every style is returned unchanged.
    val appFont = LocalIceFontFamily.current ?: return style
    return if (style.fontFamily == null || style.fontFamily == FontFamily.SansSerif) style.copy(fontFamily = appFont) else style
}

/** The family the whole app should use, honoring the weight pref (regular under "Chat+ only"). */
fun IceTextSettings.appFamily(): FontFamily? = font.family(if (chatOnly) "regular" else weight)

/**
 * Apply the user's text preferences over [content]. With [chat] = false the app family is always
 * applied; with "Chat+ only" on, those screens get the regular weight and no size scaling. With
 * [chat] = true the preferences are applied only while "Chat+ only" is on; otherwise the enclosing
 * family is kept and no extra scaling is added.
 *
 * The picked `weight` is applied per family (see [IceWeight.of]). The size slider scales through
 * [LocalDensity] — `sp` follows `fontScale`, `dp` doesn't — so it resizes every `sp`-sized surface
 * at once while layout keeps its `dp`.
 */
@Composable
fun ProvideIceText(chat: Boolean = false, content: @Composable () -> Unit) {
    val s = LocalIceFonts.current
    // apply: other screens always; chat surfaces only under "Chat+ only".
    val apply = !chat || s.chatOnly
    // typeface + weight for this surface: chat surfaces use family(weight); other surfaces use
    // appFamily(), gated to regular under "Chat+ only".
    val weight = if (chat) s.weight else if (s.chatOnly) "regular" else s.weight
    // When not applying, the enclosing family is passed through, so nested iceFont calls keep
    // seeing it.
    val fontFamily = if (!apply) LocalIceFontFamily.current
        else if (chat) s.font.family(weight) else s.appFamily()
    // Only fontScale is multiplied: with scale 1.2 and a base fontScale of 1.0, 14sp text renders
    // like 16.8sp while dp layout stays the same.
    val sc = if (!apply || (!chat && s.chatOnly)) 1f else s.scale
    val base = LocalDensity.current
    // Keyed on base and sc so the same Density is reused across recompositions. A factor of 1
    // returns base itself.
    val density = remember(base, sc) {
        if (sc == 1f) base else Density(base.density, base.fontScale * sc)
    }
    val baseStyle = LocalTextStyle.current
    // A null family means the default family, so only the weight is adjusted, starting from Normal
    // when the style has none.
    val mergedStyle = if (!apply) {
        baseStyle
    } else if (fontFamily != null) {
        // bake the concrete weighted family into the local style
        if (baseStyle.fontFamily != fontFamily) baseStyle.copy(fontFamily = fontFamily) else baseStyle
    } else {
        // non-regular weight on the default family: adjust the weight each surface already has.
        if (weight != "regular") baseStyle.copy(fontWeight = IceWeight.of(baseStyle.fontWeight ?: FontWeight.Normal, weight)) else baseStyle
    }
    // Supply all three: the family override (iceFont), the density and the merged text style.
    CompositionLocalProvider(
        LocalIceFontFamily provides fontFamily,
        LocalDensity provides density,
        LocalTextStyle provides mergedStyle,
        content = content,
    )
}
