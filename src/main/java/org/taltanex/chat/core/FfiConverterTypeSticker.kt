/*
 * Converts a Sticker to and from a byte buffer as three strings: packId, stickerId and emoji, in
 * that order.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeSticker: FfiConverterRustBuffer<Sticker> {
    /**
     * All three fields share one type, so swapping two reads would raise no error but would put
     * values into the wrong fields.
     */
    override fun read(buf: ByteBuffer): Sticker = Sticker(
        FfiConverterString.read(buf),
        FfiConverterString.read(buf),
        FfiConverterString.read(buf),
    )

    override fun allocationSize(value: Sticker) = (
            FfiConverterString.allocationSize(value.packId) +
            FfiConverterString.allocationSize(value.stickerId) +
            FfiConverterString.allocationSize(value.emoji)
    )

    override fun write(value: Sticker, buf: ByteBuffer) {
        FfiConverterString.write(value.packId, buf)
        FfiConverterString.write(value.stickerId, buf)
        FfiConverterString.write(value.emoji, buf)
    }
}
