/*
 * Adds nullability to FfiConverterTypeConversation by prefixing one tag byte, which is 0 for null
 * and 1 for a present value followed by its encoding.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterOptionalTypeConversation : FfiConverterRustBuffer<Conversation?> {
    override fun read(buf: ByteBuffer): Conversation? {
        // A zero tag ends the read at one byte.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeConversation.read(buf)
    }

    override fun allocationSize(value: Conversation?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The size must match what write emits, which is the tag plus the conversation bytes.
            return 1UL + FfiConverterTypeConversation.allocationSize(value)
        }
    }

    override fun write(
        value: Conversation?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeConversation.write(value, buf)
        }
    }
}
