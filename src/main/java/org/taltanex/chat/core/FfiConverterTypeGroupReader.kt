package org.taltanex.chat.core

import java.nio.ByteBuffer

/**
 * Wire layout is accountId bytes, then readAt as a ULong; read, write and allocationSize must
 * keep this order.
 */
public object FfiConverterTypeGroupReader : FfiConverterRustBuffer<GroupReader> {
    override fun read(buf: ByteBuffer): GroupReader {
        return GroupReader(
            FfiConverterByteArray.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: GroupReader) = (
            FfiConverterByteArray.allocationSize(value.`accountId`) +
            FfiConverterULong.allocationSize(value.`readAt`)
    )

    override fun write(value: GroupReader, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.`accountId`, buf)
            FfiConverterULong.write(value.`readAt`, buf)
    }
}
