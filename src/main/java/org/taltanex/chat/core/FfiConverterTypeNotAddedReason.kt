/*
 * Maps NotAddedReason to a 4-byte integer in a ByteBuffer and back; for example, the first
 * variant, ordinal 0, is written as 1.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeNotAddedReason: FfiConverterRustBuffer<NotAddedReason> {
    // Variants are encoded as 1-based ordinals.
    override fun read(buf: ByteBuffer): NotAddedReason =
        try {
            // Values below 1 or above the variant count fall outside values().
            NotAddedReason.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: NotAddedReason): ULong = 4UL

    override fun write(value: NotAddedReason, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
