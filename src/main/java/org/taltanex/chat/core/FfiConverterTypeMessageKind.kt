/*
 * Encodes a MessageKind as a four-byte int equal to its ordinal plus one, so the declaration order
 * of the constants defines their values on the wire.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

object FfiConverterTypeMessageKind: FfiConverterRustBuffer<MessageKind> {
    override fun read(buf: ByteBuffer) =
        try {
            MessageKind.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: MessageKind) = 4UL

    override fun write(value: MessageKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
