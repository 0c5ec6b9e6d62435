/*
 * Encodes a nullable GroupRole as a tag byte followed, when present, by
 * FfiConverterTypeGroupRole's encoding.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterOptionalTypeGroupRole : FfiConverterRustBuffer<GroupRole?> {
    override fun read(buf: ByteBuffer): GroupRole? {
        // A zero tag yields null, and no role bytes are read.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeGroupRole.read(buf)
    }

    override fun allocationSize(value: GroupRole?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The size is one byte more than the role alone.
            return 1UL + FfiConverterTypeGroupRole.allocationSize(value)
        }
    }

    override fun write(
        value: GroupRole?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            // This 1 is matched by read's nonzero check.
            buf.put(1)
            FfiConverterTypeGroupRole.write(value, buf)
        }
    }
}
