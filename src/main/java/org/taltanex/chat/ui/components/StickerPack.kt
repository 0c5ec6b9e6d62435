package org.taltanex.chat.ui.components

/** A sticker pack whose files live under `stickers/<id>/`; [trayAsset] is the path of its tray image. */
data class StickerPack(
    val id: String,
    val name: String,
    val tray: String,
    val stickers: List<StickerDef>,
) {
    /**
     * Recomputed on every read, e.g. id "cats", tray "t.png" gives "stickers/cats/t.png".
     */
    val trayAsset: String get() = "stickers/$id/$tray"
}
