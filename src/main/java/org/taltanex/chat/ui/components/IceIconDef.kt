/*
 * Builds an icon's path parts into one ImageVector, adding each part as a stroke-only path with
 * round caps and joins. The black stroke serves as the base color that tinting replaces.
 */
package org.taltanex.chat.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** A vector icon: stroked paths authored on a 24×24 grid, monochrome (tintable). */
class IceIconDef(
    val name: String,
    val parts: List<IconPart>,
    val defaultStrokeWidth: Float = 1.6f,
) {
    fun toImageVector(strokeWidth: Float? = null): ImageVector {
        // The viewport equals the 24.dp size, so path coordinates map one-to-one to dp.
        val b = ImageVector.Builder("ice." + name, 24.dp, 24.dp, 24f, 24f)
        for (p in parts) {
            b.addPath(
                pathData = addPathNodes(p.pathData),
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = p.strokeWidth ?: strokeWidth ?: defaultStrokeWidth,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return b.build()
    }
}
