/*
 * Encodes a ConnectionState as a 4-byte Int equal to its ordinal plus one. read subtracts one, so
 * 0 or an out-of-range value throws RuntimeException.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeConnectionState: FfiConverterRustBuffer<ConnectionState> {
    override fun read(buf: ByteBuffer) = try {
        ConnectionState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: ConnectionState) = 4UL

    override fun write(value: ConnectionState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
