/*
 * Converts GroupProblem to and from a 4-byte integer in a ByteBuffer.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupProblem : FfiConverterRustBuffer<GroupProblem> {
    // Enum variants are encoded as 1-based ordinals.
    override fun read(buf: ByteBuffer) = try {
        // Wire value 1 selects index 0. A value of 0, or any value past the last variant, is
        // rethrown as RuntimeException.
        GroupProblem.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: GroupProblem) = 4UL

    override fun write(value: GroupProblem, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
