/*
 * Moves lists of Device across a byte buffer as an Int count plus each device, which is written or
 * read by FfiConverterTypeDevice.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

object FfiConverterSequenceTypeDevice : FfiConverterRustBuffer<List<Device>> {
    override fun read(buf: ByteBuffer): List<Device> {
        val len = buf.getInt()
        return List<Device>(len) {
            FfiConverterTypeDevice.read(buf)
        }
    }

    override fun allocationSize(value: List<Device>): ULong {
        val sizeForLength = 4UL
        // The size is the sum of the per-device sizes plus the count, so three 8-byte devices give
        // 4 + 24 = 28.
        val sizeForItems = value.map { FfiConverterTypeDevice.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Device>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeDevice.write(it, buf)
        }
    }
}
