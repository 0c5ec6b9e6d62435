/*
 * Maps MessageStatus to a 4-byte integer in a ByteBuffer and back, so write followed by read
 * returns the same variant.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeMessageStatus: FfiConverterRustBuffer<MessageStatus> {
    // Variants are encoded as 1-based ordinals.
    override fun read(buf: ByteBuffer): MessageStatus =
        try {
            // A stored 0 gives index -1, which the catch below rethrows as a RuntimeException.
            MessageStatus.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: MessageStatus): ULong = 4UL

    override fun write(value: MessageStatus, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
