/*
 * Serializes a list of OutgoingFile values into a byte buffer as a 4-byte count followed by each
 * element's own encoding, and reads that layout back in the same order.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeOutgoingFile: FfiConverterRustBuffer<List<OutgoingFile>> {
    override fun read(buf: ByteBuffer): List<OutgoingFile> {
        val len = buf.getInt()
        return List<OutgoingFile>(len) {
            FfiConverterTypeOutgoingFile.read(buf)
        }
    }

    override fun allocationSize(value: List<OutgoingFile>): ULong {
        val sizeForLength = 4UL
        // An empty list still needs the 4 count bytes.
        val sizeForItems = value.map { FfiConverterTypeOutgoingFile.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<OutgoingFile>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeOutgoingFile.write(it, buf)
        }
    }
}
