/*
 * Exposes the active IcePalette through composable getters on a singleton, each reading
 * LocalIcePalette.current at the moment it is called, so callers receive whichever palette the
 * nearest enclosing provider supplies. Every getter is @Composable and can only be called during
 * composition.
 */
package org.taltanex.chat.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 全局访问入口：`Ice.bg` `Ice.accent`…… 随启用主题动态取值。 */
object Ice {
    val palette: IcePalette @Composable get() = LocalIcePalette.current
    val light: Boolean @Composable get() = LocalIcePalette.current.light

    /**
     * Nothing is cached: each access re-reads the composition local, so composables reading these
     * colors recompose when the provided palette changes.
     */
    val bg: Color @Composable get() = LocalIcePalette.current.bg
    val deep: Color @Composable get() = LocalIcePalette.current.deep
    val surface: Color @Composable get() = LocalIcePalette.current.surface
    val card: Color @Composable get() = LocalIcePalette.current.card
    val line: Color @Composable get() = LocalIcePalette.current.line
    val accent: Color @Composable get() = LocalIcePalette.current.accent
    val soft: Color @Composable get() = LocalIcePalette.current.soft
    val text: Color @Composable get() = LocalIcePalette.current.text
    val dim: Color @Composable get() = LocalIcePalette.current.dim
    val danger: Color @Composable get() = LocalIcePalette.current.danger
    val success: Color @Composable get() = LocalIcePalette.current.success
    val onAccent: Color @Composable get() = LocalIcePalette.current.onAccent
    val highlight: Color @Composable get() = LocalIcePalette.current.highlight
    val glass: Color @Composable get() = LocalIcePalette.current.glass
    val glow: Color @Composable get() = LocalIcePalette.current.glow
    val glowSoft: Color @Composable get() = LocalIcePalette.current.glowSoft
    /** 内凹底色：深色用淡黑，浅色用淡主色。 */
    val inset: Color
        @Composable get() {
            val p = LocalIcePalette.current
            // Worked cases: a light palette yields its accent at 10% alpha, while a dark palette
            // ignores accent and yields black at 20% alpha.
            return if (p.light) p.accent.copy(alpha = 0.10f) else Color.Black.copy(alpha = 0.2f)
        }
}
