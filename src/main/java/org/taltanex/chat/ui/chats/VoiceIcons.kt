/*
 * Holds three icon definitions, each built from path-command strings, in one object so every
 * screen reuses the same instances.
 */
package org.taltanex.chat.ui.chats

import org.taltanex.chat.ui.components.IceIconDef
import org.taltanex.chat.ui.components.IconPart

// Voice-note icons: playback controls and discarding a draft.
internal object VoiceIcons {
    val play = IceIconDef("play", listOf(IconPart("M8 5.5 L18.5 12 L8 18.5 Z")))
    /**
     * Pause is two open strokes, so it overrides the stroke width that play and trash leave at the
     * default.
     */
    val pause = IceIconDef(
        "pause",
        listOf(IconPart("M8.5 5.5 V18.5 M15.5 5.5 V18.5")),
        defaultStrokeWidth = 2.4f,
    )
    /**
     * Three parts: lid with handle, body, inner lines.
     */
    val trash = IceIconDef(
        "trash",
        listOf(
            IconPart("M4.5 7 H19.5 M9.5 7 V4.5 H14.5 V7"),
            IconPart("M6.5 7 L7.5 20 H16.5 L17.5 7"),
            IconPart("M10.5 11 V16 M13.5 11 V16"),
        ),
    )
}
