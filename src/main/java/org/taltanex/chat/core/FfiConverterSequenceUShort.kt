/*
 * Packs a list of UShort values as a 4-byte count followed by each value's encoding from
 * FfiConverterUShort, and unpacks it the same way.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterSequenceUShort: FfiConverterRustBuffer<List<UShort>> {
    override fun read(buf: ByteBuffer): List<UShort> {
        val len = buf.getInt()
        return List<UShort>(len) {
            FfiConverterUShort.read(buf)
        }
    }

    override fun allocationSize(value: List<UShort>): ULong {
        val sizeForLength = 4UL
        // A three-element list needs 4 bytes plus the three element sizes.
        val sizeForItems = value.map { FfiConverterUShort.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<UShort>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterUShort.write(it, buf)
        }
    }
}
