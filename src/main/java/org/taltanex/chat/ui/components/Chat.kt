package org.taltanex.chat.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import kotlin.math.min
import kotlin.math.roundToInt
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.iceFont

// Width cap = fraction of the ACTUAL available width (parent's maxWidth), read at
// measure time — not the screen width, so it adapts.
private fun Modifier.maxWidthFraction(fraction: Float) = this.layout { m, c ->
    val newMax = if (c.hasBoundedWidth) (c.maxWidth * fraction).roundToInt() else c.maxWidth
    val nc = if (c.hasBoundedWidth) {
        // Constraints require minWidth <= maxWidth, so the minimum is lowered to the cap. For
        // example, max 400 at 0.8 gives 320, and a min of 400 also becomes 320.
        val newMin = min(c.minWidth, newMax)
        c.copy(minWidth = newMin, maxWidth = newMax)
    } else c
    val p = m.measure(nc)
    // Reports the child's own measured size, so the wrapper never takes more width than the child.
    layout(p.width, p.height) { p.place(0, 0) }
}

val BubbleTextStyle: TextStyle
    @Composable get() = iceFont(
        TextStyle(color = Ice.text, fontSize = 14.sp, lineHeight = 22.75.sp))
