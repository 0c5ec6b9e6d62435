/*
 * Encodes an optional GroupInfo as a tag byte and, when non-null, the bytes from
 * FfiConverterTypeGroupInfo.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterOptionalTypeGroupInfo : FfiConverterRustBuffer<GroupInfo?> {
    override fun read(buf: ByteBuffer): GroupInfo? {
        // Only zero means absent, so a nonzero byte other than 1 is still read as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeGroupInfo.read(buf)
    }

    override fun allocationSize(value: GroupInfo?): ULong {
        if (value == null) {
            // For null, only the tag is counted.
            return 1UL
        } else {
            return 1UL + FfiConverterTypeGroupInfo.allocationSize(value)
        }
    }

    override fun write(
        value: GroupInfo?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeGroupInfo.write(value, buf)
        }
    }
}
