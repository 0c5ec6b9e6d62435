/*
 * Maps AttachmentState to a one-based 4-byte integer tag in a ByteBuffer and back.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeAttachmentState: FfiConverterRustBuffer<AttachmentState> {
    override fun read(buf: ByteBuffer) = try {
        // Tag 0 gives index -1, and an oversized tag also misses the array; both are caught here
        // and rethrown.
        AttachmentState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: AttachmentState) = 4UL

    override fun write(value: AttachmentState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
