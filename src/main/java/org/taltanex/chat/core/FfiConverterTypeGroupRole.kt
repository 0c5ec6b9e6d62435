/*
 * Converts GroupRole to and from a 4-byte integer, which FfiConverterTypeGroupMember uses for its
 * role field.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupRole : FfiConverterRustBuffer<GroupRole> {
    // Enum variants are encoded as 1-based ordinals.
    override fun read(buf: ByteBuffer) = try {
        GroupRole.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: GroupRole) = 4UL

    override fun write(value: GroupRole, buf: ByteBuffer) {
        // Ordinal-based, so reordering or inserting GroupRole variants changes the numbers sent on
        // the wire.
        buf.putInt(value.ordinal + 1)
    }
}
