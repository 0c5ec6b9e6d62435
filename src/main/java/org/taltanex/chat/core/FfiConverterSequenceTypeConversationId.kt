/*
 * Encodes lists of ConversationId as a 4-byte count followed by the ids in list order, each
 * handled by FfiConverterTypeConversationId, and decodes them in the same order.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

object FfiConverterSequenceTypeConversationId : FfiConverterRustBuffer<List<ConversationId>> {
    override fun read(buf: ByteBuffer): List<ConversationId> {
        // getInt consumes four bytes, so the buffer must sit at the start of the count; fewer than
        // four remaining bytes throws BufferUnderflowException.
        val len = buf.getInt()
        return List<ConversationId>(len) {
            FfiConverterTypeConversationId.read(buf)
        }
    }

    override fun allocationSize(value: List<ConversationId>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeConversationId.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ConversationId>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeConversationId.write(it, buf)
        }
    }
}
