/*
 * Converts ULong values to and from the signed Long used across the foreign boundary, keeping all
 * 64 bits unchanged.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

// FfiConverter for ULong (ULong 64 bits unsigned big-endian)
public object FfiConverterULong : FfiConverter<ULong, Long> {
    /**
     * Negative inputs wrap, so -1L lifts to 18446744073709551615.
     */
    override fun lift(value: Long): ULong = value.toULong()

    override fun read(buf: ByteBuffer) = lift(buf.long)

    override fun lower(value: ULong): Long = value.toLong()

    override fun allocationSize(value: ULong) = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}
