/*
 * Encodes a List<Message> as a 4-byte count followed by each message, with the encoding and sizing
 * of each element passed to FfiConverterTypeMessage.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer
import kotlin.ULong

/**
 * @suppress
 */
public object FfiConverterSequenceTypeMessage : FfiConverterRustBuffer<List<Message>> {
    override fun read(buf: ByteBuffer): List<Message> {
        // getInt moves the buffer position past the count to the first message.
        val len = buf.getInt()
        return List(len) {
            FfiConverterTypeMessage.read(buf)
        }
    }

    override fun allocationSize(value: List<Message>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeMessage.allocationSize(it) }.sum()
        // For example, three messages of 8 bytes each give 4 + 24 = 28.
        return sizeForLength + sizeForItems
    }

    override fun write(
        value: List<Message>,
        buf: ByteBuffer,
    ) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeMessage.write(it, buf)
        }
    }
}
