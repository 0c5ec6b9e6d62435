package org.taltanex.chat.ui.components

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.graphics.vector.toPath

/**
 * One stroked path of an [IceIconDef], as SVG path data on the 24×24 grid. [strokeWidth] overrides
 * the icon's width for this part; null keeps it.
 */
class IconPart(val pathData: String, width: Float? = null) {
    val strokeWidth: Float? = width

    /** Parsed once and shared by every draw; callers transform copies, never this path. */
    val path: Path by lazy { addPathNodes(pathData).toPath() }
}
