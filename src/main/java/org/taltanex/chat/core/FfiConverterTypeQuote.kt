/*
 * Converts a Quote to and from a byte buffer by handing its four fields to their own converters in
 * one fixed order: author, sentAt, text, targetId.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeQuote: FfiConverterRustBuffer<Quote> {
    override fun read(buf: ByteBuffer): Quote = Quote(
        FfiConverterByteArray.read(buf),
        FfiConverterULong.read(buf),
        FfiConverterString.read(buf),
        FfiConverterOptionalLong.read(buf),
    )

    override fun allocationSize(value: Quote) = (
            FfiConverterByteArray.allocationSize(value.author) +
            FfiConverterULong.allocationSize(value.sentAt) +
            FfiConverterString.allocationSize(value.text) +
            FfiConverterOptionalLong.allocationSize(value.targetId)
    )

    /**
     * Writes in the same field order that read consumes, so each field lands where read expects
     * it.
     */
    override fun write(value: Quote, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.author, buf)
        FfiConverterULong.write(value.sentAt, buf)
        FfiConverterString.write(value.text, buf)
        FfiConverterOptionalLong.write(value.targetId, buf)
    }
}
