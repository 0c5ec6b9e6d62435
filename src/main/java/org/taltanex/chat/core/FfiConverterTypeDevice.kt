/*
 * Converts Device to and from a buffer in the order deviceNo, platform, holdsAik, thisDevice,
 * name, lastActiveAt, canRemove. read builds the object positionally from that sequence,
 * allocationSize sums the same seven sizes, and write emits them identically.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeDevice: FfiConverterRustBuffer<Device> {
    override fun read(buf: ByteBuffer): Device {
        return Device(
            FfiConverterUShort.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: Device) = (
            FfiConverterUShort.allocationSize(value.deviceNo) +
            FfiConverterString.allocationSize(value.platform) +
            FfiConverterBoolean.allocationSize(value.holdsAik) +
            FfiConverterBoolean.allocationSize(value.thisDevice) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterOptionalULong.allocationSize(value.lastActiveAt) +
            FfiConverterBoolean.allocationSize(value.canRemove)
    )

    override fun write(value: Device, buf: ByteBuffer) {
        FfiConverterUShort.write(value.deviceNo, buf)
        FfiConverterString.write(value.platform, buf)
        // holdsAik and thisDevice are adjacent booleans with nothing else to tell them apart in
        // the stream, so swapping these two writes would silently swap the values on read.
        FfiConverterBoolean.write(value.holdsAik, buf)
        FfiConverterBoolean.write(value.thisDevice, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterOptionalULong.write(value.lastActiveAt, buf)
        FfiConverterBoolean.write(value.canRemove, buf)
    }
}
