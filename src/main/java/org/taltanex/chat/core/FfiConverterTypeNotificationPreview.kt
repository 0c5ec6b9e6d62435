/*
 * Maps NotificationPreview to a 4-byte integer in a ByteBuffer and back, using the same 1-based
 * ordinal encoding in write and read.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeNotificationPreview: FfiConverterRustBuffer<NotificationPreview> {
    // Variants are encoded as 1-based ordinals.
    override fun read(buf: ByteBuffer): NotificationPreview =
        try {
            NotificationPreview.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    /**
     * Every variant uses the same fixed size, matching the single putInt in write.
     */
    override fun allocationSize(value: NotificationPreview): ULong = 4UL

    override fun write(value: NotificationPreview, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
