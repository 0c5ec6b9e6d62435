package org.taltanex.chat.ui.theme

import androidx.compose.ui.graphics.Color
import org.json.JSONObject

/** A wallpaper setting, serialised to and from a JSON string. The `value` depends on
 *  the kind, e.g. a bundled pattern id (`crystals`/`hex`/`frost`/`diamonds`). */
data class Wallpaper(
    val kind: String = THEME,   // THEME | SOLID | PATTERN | PHOTO | SNOW
    val value: String = "",
    val dim: Float = 0f,        // 0..0.8 darkening of the wallpaper
    val blur: Float = 0f,       // 0..25 blur
) {
    /**
     * dim and blur are written as they are, even when out of range; only fromJson clamps them.
     */
    fun toJson(): String = JSONObject()
        .put("kind", kind).put("value", value).put("dim", dim).put("blur", blur)
        .toString()

    companion object {
        const val THEME = "theme"
        const val SOLID = "solid"
        const val PATTERN = "pattern"
        const val PHOTO = "photo"
        const val SNOW = "snow"
        // These bounds are enforced only when reading in fromJson.
        const val MAX_DIM = 0.8f
        const val MAX_BLUR = 25f

        /** A curated palette of solid colours. */
        val solids: List<Color> = listOf(
            Color(0xFF050B14), Color(0xFF0F172A), Color(0xFF1E293B), Color(0xFF082F49),
            Color(0xFF042F2E), Color(0xFF14532D), Color(0xFF422006), Color(0xFF4C0519),
            Color(0xFF3B0764), Color(0xFF000000), Color(0xFFE0F2FE), Color(0xFFF1F5F9),
        )

        /** Bundled pattern ids. */
        val patterns: List<String> = listOf("crystals", "hex", "frost", "diamonds")

        // A null or malformed string gives null instead of throwing. Missing keys fall back to the
        // defaults. kind is not checked against the constants. Out-of-range numbers are clamped,
        // e.g. dim 1.5 is read as 0.8 and blur -3 as 0.
        fun fromJson(s: String?): Wallpaper? = if (s == null) null else runCatching {
            val o = JSONObject(s)
            Wallpaper(
                kind = o.optString("kind", THEME),
                value = o.optString("value", ""),
                dim = o.optDouble("dim", 0.0).toFloat().coerceIn(0f, MAX_DIM),
                blur = o.optDouble("blur", 0.0).toFloat().coerceIn(0f, MAX_BLUR),
            )
        }.getOrNull()
    }
}
