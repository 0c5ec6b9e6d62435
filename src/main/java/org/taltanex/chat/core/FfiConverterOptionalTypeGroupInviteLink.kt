/*
 * Makes a GroupInviteLink optional on the wire: write puts 0 for null or 1 followed by
 * FfiConverterTypeGroupInviteLink's output, and read reverses the same order.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterOptionalTypeGroupInviteLink : FfiConverterRustBuffer<GroupInviteLink?> {
    override fun read(buf: ByteBuffer): GroupInviteLink? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeGroupInviteLink.read(buf)
    }

    override fun allocationSize(value: GroupInviteLink?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The added 1UL is the tag byte; leaving it out would undercount by one.
            return 1UL + FfiConverterTypeGroupInviteLink.allocationSize(value)
        }
    }

    override fun write(
        value: GroupInviteLink?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            // The tag must come before the link's bytes, because read checks it first.
            buf.put(1)
            FfiConverterTypeGroupInviteLink.write(value, buf)
        }
    }
}
