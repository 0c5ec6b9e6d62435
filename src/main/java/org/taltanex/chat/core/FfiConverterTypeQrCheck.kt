/*
 * Maps QrCheck to a 4-byte integer in a ByteBuffer and back, storing each variant's ordinal plus
 * one.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeQrCheck: FfiConverterRustBuffer<QrCheck> {
    // Variants are encoded as 1-based ordinals.
    override fun read(buf: ByteBuffer): QrCheck =
        try {
            // A stored 0 becomes index -1 and is rethrown below.
            QrCheck.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: QrCheck): ULong = 4UL

    override fun write(value: QrCheck, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
