/*
 * Converts an AccountInfo to and from a byte buffer by writing its account ID bytes, device number
 * and history-offered flag back to back, with no separators or tags.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeAccountInfo: FfiConverterRustBuffer<AccountInfo> {
    override fun read(buf: ByteBuffer): AccountInfo {
        // Constructor arguments are positional, so this read order must match the field order used
        // in write.
        return AccountInfo(
            FfiConverterByteArray.read(buf),
            FfiConverterUShort.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: AccountInfo): ULong = (
            FfiConverterByteArray.allocationSize(value.accountId) +
            FfiConverterUShort.allocationSize(value.deviceNo) +
            FfiConverterBoolean.allocationSize(value.historyOffered)
    )

    override fun write(value: AccountInfo, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.accountId, buf)
        FfiConverterUShort.write(value.deviceNo, buf)
        FfiConverterBoolean.write(value.historyOffered, buf)
    }
}
