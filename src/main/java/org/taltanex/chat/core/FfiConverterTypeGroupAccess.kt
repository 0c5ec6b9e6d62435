/*
 * Encodes a GroupAccess value as a four-byte integer equal to its ordinal plus one.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeGroupAccess: FfiConverterRustBuffer<GroupAccess> {
    override fun read(buf: ByteBuffer) = try {
        // Subtracting 1 undoes write's offset; a stored 0 or too-large value is rethrown as
        // RuntimeException.
        GroupAccess.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: GroupAccess) = 4UL

    override fun write(value: GroupAccess, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
