package org.taltanex.chat.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Custom chat-bubble style: corner radius, whether the bubble shows the small "tail" notch on
 * its sender side, and the bubble kind (glass/solid/outline). Built from a plain
 * [RoundedCornerShape] per side.
 */
data class BubbleStyle(
    val kind: String = GLASS,     // glass | solid | outline
    val radius: Int = 18,         // dp
    val tail: Boolean = true,     // sharp notch on the sender-facing bottom corner
) {
    /** The per-side rounded rect: uniform [radius], with the sender-facing bottom corner
     *  tightened to at most 6dp when [tail] is on. Own = right-aligned (sender-facing right). */
    fun shape(own: Boolean): RoundedCornerShape {
        // The tail corner is capped at the radius, so it is never rounder than the others: radius
        // 18 gives a 6dp notch, radius 4 stays 4dp.
        val r = radius.dp
        val t = if (tail) minOf(radius, 6).dp else r
        // Argument order is topStart, topEnd, bottomEnd, bottomStart, so own bubbles notch
        // bottomEnd and others bottomStart.
        return if (own) RoundedCornerShape(r, r, t, r) else RoundedCornerShape(r, r, r, t)
    }

    companion object {
        const val GLASS = "glass"
        const val SOLID = "solid"
        const val OUTLINE = "outline"
        const val MIN_RADIUS = 4
        const val MAX_RADIUS = 24
    }
}
