/*
 * Converts a DeviceAllowance to and from a byte buffer as two UInt fields, used then max, then the
 * canLink Boolean.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

object FfiConverterTypeDeviceAllowance: FfiConverterRustBuffer<DeviceAllowance> {
    override fun read(buf: ByteBuffer): DeviceAllowance {
        return DeviceAllowance(
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: DeviceAllowance) = (
            FfiConverterUInt.allocationSize(value.used) +
            FfiConverterUInt.allocationSize(value.max) +
            FfiConverterBoolean.allocationSize(value.canLink)
    )

    /**
     * read passes values to the constructor by position, so this order must match it; swapping
     * used and max would flip them without error.
     */
    override fun write(value: DeviceAllowance, buf: ByteBuffer) {
        FfiConverterUInt.write(value.used, buf)
        FfiConverterUInt.write(value.max, buf)
        FfiConverterBoolean.write(value.canLink, buf)
    }
}
