/*
 * Converts a Reaction to and from a byte buffer as a string, an unsigned int and a boolean, always
 * in that order.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeReaction: FfiConverterRustBuffer<Reaction> {
    override fun read(buf: ByteBuffer): Reaction = Reaction(
        FfiConverterString.read(buf),
        FfiConverterUInt.read(buf),
        FfiConverterBoolean.read(buf),
    )

    /**
     * Sums the sizes of the three field encodings, so a buffer of this size holds exactly what
     * write puts in.
     */
    override fun allocationSize(value: Reaction) = (
            FfiConverterString.allocationSize(value.emoji) +
            FfiConverterUInt.allocationSize(value.count) +
            FfiConverterBoolean.allocationSize(value.mine)
    )

    override fun write(value: Reaction, buf: ByteBuffer) {
        FfiConverterString.write(value.emoji, buf)
        FfiConverterUInt.write(value.count, buf)
        FfiConverterBoolean.write(value.mine, buf)
    }
}
