/*
 * Moves a List<MemberProfile> through a byte buffer as an Int count followed by every profile,
 * each encoded by FfiConverterTypeMemberProfile.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer
import kotlin.ULong

/**
 * @suppress
 */
public object FfiConverterSequenceTypeMemberProfile : FfiConverterRustBuffer<List<MemberProfile>> {
    override fun read(buf: ByteBuffer): List<MemberProfile> {
        val len = buf.getInt()
        // Elements are read in the same order that write stored them.
        return List(len) {
            FfiConverterTypeMemberProfile.read(buf)
        }
    }

    override fun allocationSize(value: List<MemberProfile>): ULong {
        // An empty list still needs these 4 bytes to hold its zero count.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeMemberProfile.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(
        value: List<MemberProfile>,
        buf: ByteBuffer,
    ) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeMemberProfile.write(it, buf)
        }
    }
}
