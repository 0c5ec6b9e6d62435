/*
 * Shifts a base font weight by a mode string: bold adds 200 and light subtracts 100, each clamped
 * to 100..900.
 */
package org.taltanex.chat.ui.theme

import androidx.compose.ui.text.font.FontWeight
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/** Weight preference: adjusts a base weight for the chosen mode. */
object IceWeight {
    const val LIGHT = "light"
    const val REGULAR = "regular"
    const val BOLD = "bold"

    fun of(w: FontWeight, mode: String): FontWeight = when (mode) {
        // Any other mode returns w unchanged. For example, 800 gives 900, not 1000.
        BOLD -> FontWeight((w.weight + 200).coerceAtMost(900))
        LIGHT -> FontWeight((w.weight - 100).coerceAtLeast(100))
        else -> w
    }
}
