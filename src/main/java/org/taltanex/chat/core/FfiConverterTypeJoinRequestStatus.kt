/*
 * Encodes each JoinRequestStatus as a four-byte int equal to its ordinal plus one.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

object FfiConverterTypeJoinRequestStatus: FfiConverterRustBuffer<JoinRequestStatus> {
    override fun read(buf: ByteBuffer) =
        try {
            // A value of 0, or one above the number of constants, gives an out-of-range index,
            // which is rethrown as a RuntimeException.
            JoinRequestStatus.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: JoinRequestStatus) = 4UL

    override fun write(value: JoinRequestStatus, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
