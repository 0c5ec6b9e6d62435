/*
 * Serializes a Message of 25 fields to and from a byte buffer by handing each field to its own
 * converter: numbers, byte arrays, strings, booleans, the kind and status enums, lists of
 * attachments and reactions, and optional quote, sticker, group id and system event. read passes
 * the decoded values positionally to the Message constructor. Its calls must therefore follow the
 * constructor's parameter order, and write and allocationSize must visit the fields in that same
 * order. Several fields of the same type sit side by side, so a misplaced line would shift values
 * without any error.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

object FfiConverterTypeMessage: FfiConverterRustBuffer<Message> {
    /**
     * Each read advances the buffer position, and Kotlin evaluates constructor arguments left to
     * right, so the fields are consumed strictly front to back in the order write emitted them.
     */
    override fun read(buf: ByteBuffer): Message {
        return Message(
            FfiConverterLong.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterTypeMessageKind.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterTypeMessageStatus.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterSequenceTypeAttachment.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterSequenceTypeReaction.read(buf),
            FfiConverterOptionalTypeQuote.read(buf),
            FfiConverterOptionalTypeSticker.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalByteArray.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalTypeGroupSystemEvent.read(buf),
        )
    }

    /**
     * Fixed-width fields add constant amounts, while byte arrays, strings, lists and optionals
     * vary with their contents, so the total differs per message and must match exactly what write
     * emits.
     */
    override fun allocationSize(value: Message) = (
            FfiConverterLong.allocationSize(value.id) +
            FfiConverterByteArray.allocationSize(value.peer) +
            FfiConverterByteArray.allocationSize(value.author) +
            FfiConverterULong.allocationSize(value.sentAt) +
            FfiConverterULong.allocationSize(value.receivedAt) +
            FfiConverterTypeMessageKind.allocationSize(value.kind) +
            FfiConverterString.allocationSize(value.body) +
            FfiConverterBoolean.allocationSize(value.outgoing) +
            FfiConverterTypeMessageStatus.allocationSize(value.status) +
            FfiConverterUInt.allocationSize(value.expireTimer) +
            FfiConverterOptionalULong.allocationSize(value.expiresAt) +
            FfiConverterBoolean.allocationSize(value.edited) +
            FfiConverterBoolean.allocationSize(value.deleted) +
            FfiConverterSequenceTypeAttachment.allocationSize(value.attachments) +
            FfiConverterBoolean.allocationSize(value.forwarded) +
            FfiConverterSequenceTypeReaction.allocationSize(value.reactions) +
            FfiConverterOptionalTypeQuote.allocationSize(value.quote) +
            FfiConverterOptionalTypeSticker.allocationSize(value.sticker) +
            FfiConverterBoolean.allocationSize(value.viewOnce) +
            FfiConverterOptionalULong.allocationSize(value.viewedAt) +
            FfiConverterBoolean.allocationSize(value.viewOnceExpired) +
            FfiConverterString.allocationSize(value.preview) +
            FfiConverterOptionalByteArray.allocationSize(value.groupId) +
            FfiConverterBoolean.allocationSize(value.removedByAdmin) +
            FfiConverterOptionalTypeGroupSystemEvent.allocationSize(value.system)
    )

    override fun write(value: Message, buf: ByteBuffer) {
            FfiConverterLong.write(value.id, buf)
            FfiConverterByteArray.write(value.peer, buf)
            FfiConverterByteArray.write(value.author, buf)
            // sentAt and receivedAt are both unsigned longs, so swapping them here or in read
            // would decode without error but exchange the two values.
            FfiConverterULong.write(value.sentAt, buf)
            FfiConverterULong.write(value.receivedAt, buf)
            // kind is written by FfiConverterTypeMessageKind as its ordinal plus one in four
            // bytes.
            FfiConverterTypeMessageKind.write(value.kind, buf)
            FfiConverterString.write(value.body, buf)
            FfiConverterBoolean.write(value.outgoing, buf)
            FfiConverterTypeMessageStatus.write(value.status, buf)
            FfiConverterUInt.write(value.expireTimer, buf)
            FfiConverterOptionalULong.write(value.expiresAt, buf)
            FfiConverterBoolean.write(value.edited, buf)
            FfiConverterBoolean.write(value.deleted, buf)
            // attachments and reactions are whole lists written through sequence converters, so
            // their encoded size depends on how many items each holds.
            FfiConverterSequenceTypeAttachment.write(value.attachments, buf)
            FfiConverterBoolean.write(value.forwarded, buf)
            FfiConverterSequenceTypeReaction.write(value.reactions, buf)
            FfiConverterOptionalTypeQuote.write(value.quote, buf)
            FfiConverterOptionalTypeSticker.write(value.sticker, buf)
            FfiConverterBoolean.write(value.viewOnce, buf)
            FfiConverterOptionalULong.write(value.viewedAt, buf)
            FfiConverterBoolean.write(value.viewOnceExpired, buf)
            FfiConverterString.write(value.preview, buf)
            FfiConverterOptionalByteArray.write(value.groupId, buf)
            FfiConverterBoolean.write(value.removedByAdmin, buf)
            // system is the last field, so once it is written the buffer position marks the end of
            // this message.
            FfiConverterOptionalTypeGroupSystemEvent.write(value.system, buf)
    }
}
