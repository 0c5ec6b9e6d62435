/*
 * Converts List<GroupInfo> to and from a byte buffer as a 4-byte count followed by each group,
 * encoded in order by FfiConverterTypeGroupInfo.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

object FfiConverterSequenceTypeGroupInfo : FfiConverterRustBuffer<List<GroupInfo>> {
    override fun read(buf: ByteBuffer): List<GroupInfo> {
        val len = buf.getInt()
        return List<GroupInfo>(len) {
            FfiConverterTypeGroupInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<GroupInfo>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeGroupInfo.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<GroupInfo>, buf: ByteBuffer) {
        // value.size is written as a signed Int, and the items follow in iteration order, which is
        // the order read uses to rebuild them.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeGroupInfo.write(it, buf)
        }
    }
}
