/*
 * Reads and writes a List<GroupReader> as a 4-byte signed count followed by each element, passing
 * every element to FfiConverterTypeGroupReader.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer
import kotlin.ULong

/**
 * @suppress
 */
public object FfiConverterSequenceTypeGroupReader : FfiConverterRustBuffer<List<GroupReader>> {
    override fun read(buf: ByteBuffer): List<GroupReader> {
        // This count decides how many elements are read next; a negative value makes List throw
        // IllegalArgumentException.
        val len = buf.getInt()
        return List(len) {
            FfiConverterTypeGroupReader.read(buf)
        }
    }

    override fun allocationSize(value: List<GroupReader>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeGroupReader.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(
        value: List<GroupReader>,
        buf: ByteBuffer,
    ) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeGroupReader.write(it, buf)
        }
    }
}
