/*
 * Converts a List<GroupMember> to and from a buffer as a 4-byte count followed by the elements in
 * order, each handled by FfiConverterTypeGroupMember; read, write and allocationSize must agree on
 * this layout.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer
import kotlin.ULong

/**
 * @suppress
 */
public object FfiConverterSequenceTypeGroupMember : FfiConverterRustBuffer<List<GroupMember>> {
    override fun read(buf: ByteBuffer): List<GroupMember> {
        val len = buf.getInt()
        return List(len) {
            FfiConverterTypeGroupMember.read(buf)
        }
    }

    override fun allocationSize(value: List<GroupMember>): ULong {
        // For example, elements sized 10 and 12 bytes give 4 + 22 = 26.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeGroupMember.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(
        value: List<GroupMember>,
        buf: ByteBuffer,
    ) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeGroupMember.write(it, buf)
        }
    }
}
