/*
 * Holds the sticker-picker line icons as shared IceIconDef constants, each built from IconPart
 * path strings in SVG path syntax.
 */
package org.taltanex.chat.ui.components

/**
 * Line-icon glyph definitions for the sticker-picker chrome.
 */
object StickerIcons {
    /**
     * The eyes are 0.2-unit vertical strokes with width 2.2, so they render as dots.
     */
    val smiley = IceIconDef("smiley", listOf(
        IconPart("M3.5 12 A8.5 8.5 0 1 0 20.5 12 A8.5 8.5 0 1 0 3.5 12 Z"),
        IconPart("M8.5 14 C9.5 15.6 10.6 16.3 12 16.3 C13.4 16.3 14.5 15.6 15.5 14"),
        IconPart("M9.2 9.6 V9.8 M14.8 9.6 V9.8", width = 2.2f)))
    val keyboard = IceIconDef("keyboard", listOf(
        IconPart("M4.5 6.5 H19.5 A1.5 1.5 0 0 1 21 8 V16 A1.5 1.5 0 0 1 19.5 17.5 H4.5 A1.5 1.5 0 0 1 3 16 V8 A1.5 1.5 0 0 1 4.5 6.5 Z"),
        IconPart("M7 10 V10.1 M10.3 10 V10.1 M13.7 10 V10.1 M17 10 V10.1 M8.5 14 H15.5", width = 2f)))
    /**
     * Reuses the smiley's circle path; the second part draws clock hands from the center.
     */
    val recent = IceIconDef("recent", listOf(
        IconPart("M3.5 12 A8.5 8.5 0 1 0 20.5 12 A8.5 8.5 0 1 0 3.5 12 Z"),
        IconPart("M12 7.5 V12 L15 14")))
}
