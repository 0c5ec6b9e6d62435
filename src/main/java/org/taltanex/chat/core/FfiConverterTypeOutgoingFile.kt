/*
 * Serializes OutgoingFile as seven fields in a fixed order: the path, contentType and fileName
 * strings, the voice flag, durationMs, an optional waveform byte array and an optional
 * thumbnailPath. Each field is handled by its own converter; allocationSize sums their sizes, and
 * read rebuilds the object by position from the same order that write uses.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeOutgoingFile: FfiConverterRustBuffer<OutgoingFile> {
    override fun read(buf: ByteBuffer): OutgoingFile {
        // Read order matches write exactly; swapping any two of the three leading strings would
        // still parse but give the wrong fields.
        return OutgoingFile(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterOptionalByteArray.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: OutgoingFile) = (
            FfiConverterString.allocationSize(value.`path`) +
            FfiConverterString.allocationSize(value.`contentType`) +
            FfiConverterString.allocationSize(value.`fileName`) +
            FfiConverterBoolean.allocationSize(value.`voice`) +
            FfiConverterUInt.allocationSize(value.`durationMs`) +
            FfiConverterOptionalByteArray.allocationSize(value.`waveform`) +
            FfiConverterOptionalString.allocationSize(value.`thumbnailPath`)
    )

    override fun write(value: OutgoingFile, buf: ByteBuffer) {
            FfiConverterString.write(value.`path`, buf)
            FfiConverterString.write(value.`contentType`, buf)
            FfiConverterString.write(value.`fileName`, buf)
            FfiConverterBoolean.write(value.`voice`, buf)
            FfiConverterUInt.write(value.`durationMs`, buf)
            FfiConverterOptionalByteArray.write(value.`waveform`, buf)
            FfiConverterOptionalString.write(value.`thumbnailPath`, buf)
    }
}
