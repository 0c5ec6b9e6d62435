/*
 * Serializes an Attachment record field by field into a byte buffer and rebuilds it from one,
 * passing each of its fourteen fields to the converter for that field's type. The encoding is a
 * plain concatenation, so read, allocationSize and write must all walk the fields in the same
 * order. Optional fields such as localPath and playedAt go through optional converters.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeAttachment: FfiConverterRustBuffer<Attachment> {
    override fun read(buf: ByteBuffer): Attachment {
        // Reads fill the constructor by position. Swapping two reads of the same type, such as the
        // two UInt dimensions or the two leading strings, would still decode but would put values
        // in the wrong fields.
        return Attachment(
            FfiConverterLong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterTypeAttachmentState.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterOptionalULong.read(buf),
        )
    }

    /**
     * Gives the byte budget as the sum of each field's size. String fields add their worst-case
     * estimate, so the total can be larger than what write actually uses.
     */
    override fun allocationSize(value: Attachment): ULong = (
            FfiConverterLong.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.contentType) +
            FfiConverterString.allocationSize(value.fileName) +
            FfiConverterULong.allocationSize(value.size) +
            FfiConverterUInt.allocationSize(value.width) +
            FfiConverterUInt.allocationSize(value.height) +
            FfiConverterString.allocationSize(value.blurhash) +
            FfiConverterByteArray.allocationSize(value.thumbnail) +
            FfiConverterTypeAttachmentState.allocationSize(value.state) +
            FfiConverterOptionalString.allocationSize(value.localPath) +
            FfiConverterBoolean.allocationSize(value.voice) +
            FfiConverterUInt.allocationSize(value.durationMs) +
            FfiConverterByteArray.allocationSize(value.waveform) +
            FfiConverterOptionalULong.allocationSize(value.playedAt)
    )

    override fun write(value: Attachment, buf: ByteBuffer) {
        FfiConverterLong.write(value.id, buf)
        FfiConverterString.write(value.contentType, buf)
        FfiConverterString.write(value.fileName, buf)
        FfiConverterULong.write(value.size, buf)
        FfiConverterUInt.write(value.width, buf)
        FfiConverterUInt.write(value.height, buf)
        FfiConverterString.write(value.blurhash, buf)
        FfiConverterByteArray.write(value.thumbnail, buf)
        FfiConverterTypeAttachmentState.write(value.state, buf)
        FfiConverterOptionalString.write(value.localPath, buf)
        FfiConverterBoolean.write(value.voice, buf)
        FfiConverterUInt.write(value.durationMs, buf)
        FfiConverterByteArray.write(value.waveform, buf)
        FfiConverterOptionalULong.write(value.playedAt, buf)
    }
}
