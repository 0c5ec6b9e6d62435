/*
 * Reads and writes lists of Conversation in a byte buffer, where write, read and allocationSize
 * share one layout: a 4-byte count, then each conversation through FfiConverterTypeConversation.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

object FfiConverterSequenceTypeConversation : FfiConverterRustBuffer<List<Conversation>> {
    override fun read(buf: ByteBuffer): List<Conversation> {
        val len = buf.getInt()
        return List<Conversation>(len) {
            FfiConverterTypeConversation.read(buf)
        }
    }

    override fun allocationSize(value: List<Conversation>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeConversation.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Conversation>, buf: ByteBuffer) {
        // The count goes first because read relies on it to know how many conversations follow.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeConversation.write(it, buf)
        }
    }
}
