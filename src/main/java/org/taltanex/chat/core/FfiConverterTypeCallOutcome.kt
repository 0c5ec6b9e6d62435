/*
 * Encodes CallOutcome as its ordinal plus one in a 4-byte integer and decodes that tag back.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeCallOutcome: FfiConverterRustBuffer<CallOutcome> {
    override fun read(buf: ByteBuffer) = try {
        CallOutcome.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: CallOutcome) = 4UL

    override fun write(value: CallOutcome, buf: ByteBuffer) {
        // Adding one keeps this the inverse of read, which subtracts one before indexing values().
        buf.putInt(value.ordinal + 1)
    }
}
