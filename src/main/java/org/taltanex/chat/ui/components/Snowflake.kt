package org.taltanex.chat.ui.components

import android.graphics.Path
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin
import org.taltanex.chat.ui.theme.Ice

/**
 * The TaltaNex snowflake glyph. The arm geometry is captured as a static list of
 * line segments + a stroke width. The expensive part — six rotated, stroked
 * arms plus a center dot — is turned into an `android.graphics.Path` inside
 * `drawWithCache`, rebuilt only when the draw size, color or glow changes;
 * every frame then just draws the cached glyph.
 */
@Composable
fun Snowflake(
    size: Dp = 24.dp,
    color: Color = Ice.soft,
    modifier: Modifier = Modifier,
    glow: Boolean = false,
) {
    val glowColor = Ice.accent.copy(alpha = 0.8f)
    // Keyed on color, glow and glowColor so that only a change in these yields a new lambda, which
    // makes drawWithCache rebuild the glyph. A size change rebuilds it without this.
    val drawCache = remember<CacheDrawScope.() -> DrawResult>(color, glow, glowColor) {
        {
            // Scale from the 24-unit frame to the smaller side, e.g. a 48×36 px area gives s =
            // 1.5.
            val s = this.size.minDimension / 24f
            // Center the square frame in the area, e.g. width 48 − 24·1.5 = 12, so ox = 6 and oy =
            // 0.
            val ox = (this.size.width - 24f * s) / 2f
            val oy = (this.size.height - 24f * s) / 2f

            fun px(x: Float) = x * s + ox
            fun py(y: Float) = y * s + oy

            // Rotate (x,y) around (12,12) using the precomputed cosine/sine.
            fun rx(cx: Float, sx: Float, x: Float, y: Float) = 12f + (x - 12f) * cx - (y - 12f) * sx
            // Standard 2D rotation about (12,12). With y pointing down, a positive angle turns
            // clockwise on screen.
            fun ry(cx: Float, sx: Float, x: Float, y: Float) = 12f + (x - 12f) * sx + (y - 12f) * cx

            val pieces = ArrayList<Path>()
            // Only one arm is defined; six 60° steps complete the circle.
            for (i in 0 until 6) {
                val deg = 60.0 * i
                val rad = Math.toRadians(deg)
                // Trig runs once per arm and is reused for every segment of that arm.
                val cx = cos(rad).toFloat()
                val sx = sin(rad).toFloat()
                for (seg in ARM_SEGMENTS) {
                    // seg = { x1, y1, x2, y2, strokeWidth } in the base 24×24 frame.
                    val line = Path().apply {
                        moveTo(px(rx(cx, sx, seg[0], seg[1])), py(ry(cx, sx, seg[0], seg[1])))
                        lineTo(px(rx(cx, sx, seg[2], seg[3])), py(ry(cx, sx, seg[2], seg[3])))
                    }
                    // Stroke width is scaled by s too, so arm thickness stays proportional to the
                    // glyph.
                    pieces += strokeOutline(line, seg[4] * s)
                }
            }
            // Center dot — a filled disc at the center of the frame.
            pieces += Path().apply {
                addCircle(px(12f), py(12f), 1.4f * s, Path.Direction.CW)
            }

            // One merged Path instead of separate stroke fills → no inner cracks.
            val glyph = unionPaths(pieces)

            // The per-frame draw only reuses the glyph built above.
            onDrawBehind {
                // The glow color is passed only when glow is on. Otherwise it is null.
                drawGlyph(glyph, color, if (glow) glowColor else null, 8.dp)
            }
        }
    }
    Spacer(
        modifier.size(size).drawWithCache(drawCache)
    )
}

// Arm segment geometry, in the 24×24 frame: { x1, y1, x2, y2, strokeWidth }.
private val ARM_SEGMENTS = listOf(
    floatArrayOf(12f, 12f, 12f, 2.4f, 1.6f),       // center stem (up)
    floatArrayOf(12f, 4.8f, 10f, 3.1f, 1.2f),      // outer fork left
    floatArrayOf(12f, 4.8f, 14f, 3.1f, 1.2f),      // outer fork right
    floatArrayOf(12f, 8f, 10.3f, 6.7f, 1.2f),      // mid fork left
    floatArrayOf(12f, 8f, 13.7f, 6.7f, 1.2f),      // mid fork right
)
