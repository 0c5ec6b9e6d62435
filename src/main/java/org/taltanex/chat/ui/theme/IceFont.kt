package org.taltanex.chat.ui.theme

import android.os.Build
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.DeviceFontFamilyName
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.SystemFontFamily
import org.taltanex.chat.R
import java.util.concurrent.ConcurrentHashMap

/** A text font. "System" uses the device's font; the rest are bundled. */
enum class IceFont(
  val id: String,
  val label: String,
  val note: String,
) {
  System("system", "System default", "Your phone's font"),
  Inter("inter", "Inter", "Clean, modern"),
  Nunito("nunito", "Nunito", "Rounded, friendly"),
  Lexend("lexend", "Lexend", "Designed for reading ease"),
  Atkinson("atkinson", "Atkinson Hyperlegible", "Made for low-vision legibility"),
  Merriweather("merriweather", "Merriweather", "Serif"),
  Comfortaa("comfortaa", "Comfortaa", "Soft, playful"),
  JetBrains("jetbrains", "JetBrains Mono", "Monospace");

  /** The family for [weight], cached; null when the platform default should be used. */
  fun family(weight: String): FontFamily? =
    families.getOrPut(this to weight) { build(weight) ?: NONE }.takeIf { it != NONE }

  private fun build(weight: String): FontFamily? =
    when (this) {
      // "regular" yields null, cached as NONE, so family() hands back null.
      System ->
        // A system font has no variation support below Android 12.
        if (weight == "regular" || Build.VERSION.SDK_INT < 31) null
        else
          FontFamily(
            WEIGHTS.map { w ->
              Font(
                DeviceFontFamilyName("sans-serif"),
                FontWeight(w),
                variationSettings =
                  FontVariation.Settings(FontVariation.weight(IceWeight.of(FontWeight(w), weight).weight)),
              )
            }
          )

      // One variable file per family; the shift is an axis position, not a
      // copy of the family.
      Inter -> variable(R.font.inter, 100, 900) { IceWeight.of(FontWeight(it), weight).weight }
      // Nunito's range reaches 1000, so a shifted weight above 900 is still honoured.
      Nunito -> variable(R.font.nunito, 200, 1000) { IceWeight.of(FontWeight(it), weight).weight }
      Lexend -> variable(R.font.lexend, 100, 900) { IceWeight.of(FontWeight(it), weight).weight }
      // Comfortaa only spans 300..700, so a shifted 100 is drawn at 300 and a shifted 900 at 700.
      Comfortaa -> variable(R.font.comfortaa, 300, 700) { IceWeight.of(FontWeight(it), weight).weight }
      JetBrains ->
        variable(R.font.jetbrains_mono, 100, 800) { IceWeight.of(FontWeight(it), weight).weight }

      // Static-only families: bucket to the nearest statics in the same ladder.
      Atkinson ->
        FontFamily(
          WEIGHTS.map { w ->
            Font(
              if (IceWeight.of(FontWeight(w), weight).weight >= 600) R.font.atkinson_bold
              else R.font.atkinson_regular,
              FontWeight(w),
            )
          }
        )
      Merriweather ->
        FontFamily(
          WEIGHTS.map { w ->
            val shifted = IceWeight.of(FontWeight(w), weight).weight
            // Each file is registered under the unshifted weight w, so style matching uses w while
            // the file reflects the shift.
            Font(
              when {
                // Buckets: below 350 is light, 350 to 599 is regular, 600 and up is bold.
                shifted < 350 -> R.font.merriweather_light
                shifted < 600 -> R.font.merriweather_regular
                else -> R.font.merriweather_bold
              },
              FontWeight(w),
            )
          }
        )
    }

  companion object {
    /**
     * An unknown or null id falls back to System rather than failing.
     */
    fun of(id: String?): IceFont = entries.firstOrNull { it.id == id } ?: System

    /**
     * 100, 200 … 900: every family declares all nine weights, so any requested FontWeight finds an
     * exact entry.
     */
    private val WEIGHTS = (1..9).map { it * 100 }

    // Cache marker for "no family"; the map cannot hold null values.
    private val NONE: SystemFontFamily = FontFamily.Default

    /**
     * Keyed by font and weight string. If two threads miss the same key at once, build may run
     * twice, and the first stored family is kept.
     */
    private val families = ConcurrentHashMap<Pair<IceFont, String>, FontFamily>()

    /** One bundled variable font, with each weight's axis position clamped to [min]..[max]. */
    @OptIn(ExperimentalTextApi::class)
    private fun variable(res: Int, min: Int, max: Int, shifted: (Int) -> Int) =
      FontFamily(
        WEIGHTS.map { w ->
          Font(
            res,
            FontWeight(w),
            variationSettings =
              FontVariation.Settings(FontVariation.weight(shifted(w).coerceIn(min, max))),
          )
        }
      )
  }
}
