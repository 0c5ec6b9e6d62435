package org.taltanex.chat.core

/** A sticker from a pack, with the emoji it stands for. */
data class Sticker(
    var packId: String,
    var stickerId: String,
    var emoji: String,
) {
    companion object
}
