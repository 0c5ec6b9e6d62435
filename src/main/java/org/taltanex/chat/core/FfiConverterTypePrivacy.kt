/*
 * Serializes Privacy as two booleans, readReceipts then typingIndicators, each through
 * FfiConverterBoolean.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypePrivacy: FfiConverterRustBuffer<Privacy> {
    override fun read(buf: ByteBuffer): Privacy {
        // Both arguments have the same type, so reading them in the wrong order would compile and
        // parse yet swap the two settings.
        return Privacy(
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: Privacy) = (
            FfiConverterBoolean.allocationSize(value.`readReceipts`) +
            FfiConverterBoolean.allocationSize(value.`typingIndicators`)
    )

    override fun write(value: Privacy, buf: ByteBuffer) {
            FfiConverterBoolean.write(value.`readReceipts`, buf)
            FfiConverterBoolean.write(value.`typingIndicators`, buf)
    }
}
