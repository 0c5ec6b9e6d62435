/*
 * Holds three named icon definitions, each a list of SVG-style path strings; flashOff repeats the
 * flash bolt path and adds a second part.
 */
package org.taltanex.chat.ui.chats

import org.taltanex.chat.ui.components.IceIconDef
import org.taltanex.chat.ui.components.IconPart

internal object CameraIcons {
    val flash =
        IceIconDef(
            "flash",
            listOf(IconPart("M13.5 3 L5.5 13.5 H11.5 L10.5 21 L18.5 10.5 H12.5 Z")),
        )
    val flashOff =
        IceIconDef(
            "flashOff",
            listOf(
                IconPart("M13.5 3 L5.5 13.5 H11.5 L10.5 21 L18.5 10.5 H12.5 Z"),
                IconPart("M4 4 L20 20"),
            ),
        )
    /**
     * Each part is an arc followed by a separate corner stroke at its end.
     */
    val flip =
        IceIconDef(
            "flip",
            listOf(
                IconPart("M4.5 10 A7.5 7.5 0 0 1 18 7 M18 3.5 V7 H14.5"),
                IconPart("M19.5 14 A7.5 7.5 0 0 1 6 17 M6 20.5 V17 H9.5"),
            ),
        )
}
