package org.taltanex.chat.ui.components

/**
 * A single sticker. [file] is the filename under `assets/stickers/<packId>/`.
 */
data class StickerDef(
    val packId: String,
    val id: String,
    val file: String,
    val emoji: String,
    val keywords: List<String>,
) {
    /** Composite key: pack id and sticker id. */
    val key: String get() = "$packId/$id"

    /**
     * Path relative to the assets root, as opened by StickerBitmaps.load.
     */
    val asset: String get() = "stickers/$packId/$file"
}
