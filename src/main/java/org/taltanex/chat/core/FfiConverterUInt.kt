/*
 * Moves UInt values across as Int values of the same bits, and as 4 bytes inside a buffer.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterUInt: FfiConverter<UInt, Int> {
    /**
     * Keeps the bits unchanged, so Int -1 becomes 4294967295u, and lower turns that back into -1.
     */
    override fun lift(value: Int): UInt {
        return value.toUInt()
    }

    override fun read(buf: ByteBuffer): UInt {
        return lift(buf.getInt())
    }

    override fun lower(value: UInt): Int {
        return value.toInt()
    }

    /**
     * The value is always 4 bytes, whatever its size, because write stores it with putInt.
     */
    override fun allocationSize(value: UInt) = 4UL

    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }
}
