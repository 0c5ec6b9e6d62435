/*
 * Converts a list of CallLogEntry values to and from a byte buffer. The layout is a 4-byte element
 * count followed by each element in list order, encoded by FfiConverterTypeCallLogEntry.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

object FfiConverterSequenceTypeCallLogEntry : FfiConverterRustBuffer<List<CallLogEntry>> {
    override fun read(buf: ByteBuffer): List<CallLogEntry> {
        val len = buf.getInt()
        // A negative count makes List() throw, and each element read advances the buffer position.
        return List<CallLogEntry>(len) {
            FfiConverterTypeCallLogEntry.read(buf)
        }
    }

    override fun allocationSize(value: List<CallLogEntry>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeCallLogEntry.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<CallLogEntry>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeCallLogEntry.write(it, buf)
        }
    }
}
