/*
 * Reads and writes NotAddedMember as a fixed sequence: accountId bytes, optional name and
 * displayName, a NotAddedReason enum and the willRetry flag. Each field goes through its own
 * converter, so allocationSize is the sum of their sizes, and all three methods must keep one
 * field order.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeNotAddedMember: FfiConverterRustBuffer<NotAddedMember> {
    override fun read(buf: ByteBuffer): NotAddedMember {
        return NotAddedMember(
            FfiConverterByteArray.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterTypeNotAddedReason.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: NotAddedMember) = (
            FfiConverterByteArray.allocationSize(value.`accountId`) +
            FfiConverterOptionalString.allocationSize(value.`name`) +
            FfiConverterOptionalString.allocationSize(value.`displayName`) +
            FfiConverterTypeNotAddedReason.allocationSize(value.`reason`) +
            FfiConverterBoolean.allocationSize(value.`willRetry`)
    )

    override fun write(value: NotAddedMember, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.`accountId`, buf)
            FfiConverterOptionalString.write(value.`name`, buf)
            FfiConverterOptionalString.write(value.`displayName`, buf)
            // The reason always takes 4 bytes; an out-of-range value in the buffer makes read fail
            // with the RuntimeException from FfiConverterTypeNotAddedReason.
            FfiConverterTypeNotAddedReason.write(value.`reason`, buf)
            FfiConverterBoolean.write(value.`willRetry`, buf)
    }
}
