/*
 * Converts GroupRequestAction to and from a 4-byte integer in a ByteBuffer.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupRequestAction : FfiConverterRustBuffer<GroupRequestAction> {
    // Enum variants are encoded as 1-based ordinals.
    override fun read(buf: ByteBuffer) = try {
        // For example, 2 selects the second variant. Out-of-range values, including 0, become
        // RuntimeException.
        GroupRequestAction.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: GroupRequestAction) = 4UL

    override fun write(value: GroupRequestAction, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
