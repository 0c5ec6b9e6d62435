/*
 * Encodes a list of Attachment values as a 4-byte count followed by each attachment's encoding in
 * list order; read mirrors this.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeAttachment: FfiConverterRustBuffer<List<Attachment>> {
    override fun read(buf: ByteBuffer): List<Attachment> {
        val len = buf.getInt()
        return List<Attachment>(len) {
            FfiConverterTypeAttachment.read(buf)
        }
    }

    override fun allocationSize(value: List<Attachment>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeAttachment.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Attachment>, buf: ByteBuffer) {
        // The size is written before any element so read can learn the length before decoding the
        // elements.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeAttachment.write(it, buf)
        }
    }
}
