/*
 * Encodes an optional GroupSystemEvent by writing a tag byte and then, only for a non-null event,
 * FfiConverterTypeGroupSystemEvent's encoding; read consumes the tag before it decides whether to
 * decode the event.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterOptionalTypeGroupSystemEvent : FfiConverterRustBuffer<GroupSystemEvent?> {
    override fun read(buf: ByteBuffer): GroupSystemEvent? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeGroupSystemEvent.read(buf)
    }

    override fun allocationSize(value: GroupSystemEvent?): ULong {
        if (value == null) {
            // Only the tag byte is written for null.
            return 1UL
        } else {
            return 1UL + FfiConverterTypeGroupSystemEvent.allocationSize(value)
        }
    }

    override fun write(
        value: GroupSystemEvent?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            // A zero tag tells read to stop after one byte and return null.
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeGroupSystemEvent.write(value, buf)
        }
    }
}
