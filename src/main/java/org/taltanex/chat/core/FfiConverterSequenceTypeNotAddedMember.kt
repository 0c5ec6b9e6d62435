/*
 * Converts a List<NotAddedMember> to and from a buffer as an Int count followed by each element
 * through FfiConverterTypeNotAddedMember, so write and read must stay mirror images.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer
import kotlin.ULong

/**
 * @suppress
 */
public object FfiConverterSequenceTypeNotAddedMember : FfiConverterRustBuffer<List<NotAddedMember>> {
    override fun read(buf: ByteBuffer): List<NotAddedMember> {
        val len = buf.getInt()
        return List(len) {
            FfiConverterTypeNotAddedMember.read(buf)
        }
    }

    override fun allocationSize(value: List<NotAddedMember>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeNotAddedMember.allocationSize(it) }.sum()
        // The total must match what write puts out: 4 bytes for the count plus the size of each
        // element.
        return sizeForLength + sizeForItems
    }

    override fun write(
        value: List<NotAddedMember>,
        buf: ByteBuffer,
    ) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeNotAddedMember.write(it, buf)
        }
    }
}
