/*
 * Maps HangupReason constants to a 4-byte int equal to ordinal plus one, and back again.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeHangupReason : FfiConverterRustBuffer<HangupReason> {
    override fun read(buf: ByteBuffer) = try {
        // Reading 1 yields the first constant. Reading 0 gives index -1, which values() rejects,
        // and that is rethrown as a RuntimeException.
        HangupReason.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: HangupReason) = 4UL

    override fun write(value: HangupReason, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
