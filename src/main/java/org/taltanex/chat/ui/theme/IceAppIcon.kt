/*
 * Enumerates launcher icon choices, each pairing a stored id and display label with a component
 * alias suffix and two Color values, bg and mark.
 */
package org.taltanex.chat.ui.theme

import androidx.compose.ui.graphics.Color

/** 「多启动图标」的显示名 ↔ 组件别名后缀。 */
enum class IceAppIcon(val id: String, val label: String, val alias: String, val bg: Color, val mark: Color) {
    Ice("ice", "Ice", ".IconIce", Color(0xFF050B14), Color(0xFF7DD3FC)),
    Sakura("sakura", "Sakura", ".IconSakura", Color(0xFF140810), Color(0xFFF9A8D4)),
    Aurora("aurora", "Aurora", ".IconAurora", Color(0xFF04110F), Color(0xFF5EEAD4)),
    Midnight("midnight", "Midnight", ".IconMidnight", Color(0xFF000000), Color(0xFF38BDF8)),
    Classic("classic", "Classic", ".IconClassic", Color(0xFF0EA5E9), Color(0xFFFFFFFF));

    companion object {
        /**
         * Any id not matching an entry falls back to Ice, so lookup never returns null.
         */
        fun of(id: String): IceAppIcon = entries.firstOrNull { it.id == id } ?: Ice
    }
}
