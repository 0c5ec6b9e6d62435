package org.taltanex.chat.ui.chats

import org.taltanex.chat.ui.components.IceIconDef
import org.taltanex.chat.ui.components.IconPart

/**
 * Vector icon set for the focus toolbar: stroke paths with coordinates on
 * the 0..24 grid.
 */
object FocusIcons {

    /** Forward — an arrow bending up from the bottom-left and pointing right. */
    val forward = IceIconDef(
        "forward", listOf(
            IconPart("M14.5 6.5 L19.5 11.5 L14.5 16.5"),
            IconPart("M19.5 11.5 H10 A5.5 5.5 0 0 0 4.5 17 V19"),
        )
    )

    /** Copy — two offset sheets. */
    val copy = IceIconDef(
        "copy", listOf(
            IconPart("M10 8 H18 A1.5 1.5 0 0 1 19.5 9.5 V18.5 A1.5 1.5 0 0 1 18 20 H10 A1.5 1.5 0 0 1 8.5 18.5 V9.5 A1.5 1.5 0 0 1 10 8 Z"),
            IconPart("M15.5 8 V5.5 A1.5 1.5 0 0 0 14 4 H6 A1.5 1.5 0 0 0 4.5 5.5 V14.5 A1.5 1.5 0 0 0 6 16 H8.5"),
        )
    )

    /** Edit — a pencil. */
    val edit = IceIconDef(
        "edit", listOf(
            IconPart("M15.5 4.5 L19.5 8.5 L9 19 H5 V15 Z"),
            IconPart("M13 7 L17 11"),
        )
    )

    /** Info — a circle with an "i". */
    val info = IceIconDef(
        "info", listOf(
            IconPart("M3.5 12 A8.5 8.5 0 1 0 20.5 12 A8.5 8.5 0 1 0 3.5 12 Z"),
            IconPart("M12 11 V16.5 M12 7.6 V7.7"),
        )
    )

    /** Delete — a trash can. */
    val trash = IceIconDef(
        "trash", listOf(
            IconPart("M4.5 7 H19.5 M9.5 7 V4.5 H14.5 V7"),
            IconPart("M6.5 7 L7.5 20 H16.5 L17.5 7"),
            IconPart("M10.5 11 V16 M13.5 11 V16"),
        )
    )
}
