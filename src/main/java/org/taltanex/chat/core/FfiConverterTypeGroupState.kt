/*
 * Converts GroupState to and from a 4-byte integer in a ByteBuffer.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupState : FfiConverterRustBuffer<GroupState> {
    // Enum variants are encoded as 1-based ordinals.
    override fun read(buf: ByteBuffer) = try {
        // Wire value n selects variant n - 1. An out-of-range value throws and is wrapped in
        // RuntimeException.
        GroupState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: GroupState) = 4UL

    override fun write(value: GroupState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
