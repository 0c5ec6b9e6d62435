/*
 * Writes and reads a nullable Sticker by prefixing a single tag byte, so a null costs exactly one
 * byte in the buffer.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeSticker: FfiConverterRustBuffer<Sticker?> {
    override fun read(buf: ByteBuffer): Sticker? {
        // The tag is consumed first, leaving buf positioned at the Sticker's bytes.
        if (buf.get().toInt() == 0) return null
        return FfiConverterTypeSticker.read(buf)
    }

    override fun allocationSize(value: Sticker?): ULong {
        if (value == null) return 1UL
        else return 1UL + FfiConverterTypeSticker.allocationSize(value)
    }

    override fun write(value: Sticker?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeSticker.write(value, buf)
        }
    }
}
