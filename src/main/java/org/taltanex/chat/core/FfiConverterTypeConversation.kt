/*
 * Converts Conversation, fourteen fields mixing byte arrays, booleans, unsigned numbers and
 * optional values, to and from a buffer. read, allocationSize and write visit the fields in one
 * fixed sequence, peer first and mutedUntil last, and that sequence is the wire format: reordering
 * or adding a field in one method without the other two shifts every later field.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeConversation: FfiConverterRustBuffer<Conversation> {
    /**
     * Values go to the constructor by position, so the order of these reads must match both write
     * and the Conversation parameter list.
     */
    override fun read(buf: ByteBuffer): Conversation {
        return Conversation(
            FfiConverterByteArray.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    /**
     * The total must cover exactly what write emits; if it is smaller, writing into a buffer sized
     * by it overruns that buffer.
     */
    override fun allocationSize(value: Conversation) = (
            FfiConverterByteArray.allocationSize(value.peer) +
            FfiConverterBoolean.allocationSize(value.accepted) +
            FfiConverterUInt.allocationSize(value.expireTimer) +
            FfiConverterBoolean.allocationSize(value.identityChanged) +
            FfiConverterBoolean.allocationSize(value.verified) +
            FfiConverterOptionalString.allocationSize(value.badge) +
            FfiConverterOptionalString.allocationSize(value.name) +
            FfiConverterUInt.allocationSize(value.unread) +
            FfiConverterOptionalULong.allocationSize(value.lastAt) +
            FfiConverterOptionalString.allocationSize(value.lastBody) +
            FfiConverterOptionalString.allocationSize(value.displayName) +
            FfiConverterOptionalString.allocationSize(value.avatarPath) +
            FfiConverterBoolean.allocationSize(value.blocked) +
            FfiConverterULong.allocationSize(value.mutedUntil)
    )

    override fun write(value: Conversation, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.peer, buf)
        FfiConverterBoolean.write(value.accepted, buf)
        FfiConverterUInt.write(value.expireTimer, buf)
        FfiConverterBoolean.write(value.identityChanged, buf)
        FfiConverterBoolean.write(value.verified, buf)
        FfiConverterOptionalString.write(value.badge, buf)
        FfiConverterOptionalString.write(value.name, buf)
        FfiConverterUInt.write(value.unread, buf)
        // lastAt is optional while mutedUntil at the end is a plain ULong, so the two use
        // different converters and cannot be swapped.
        FfiConverterOptionalULong.write(value.lastAt, buf)
        FfiConverterOptionalString.write(value.lastBody, buf)
        FfiConverterOptionalString.write(value.displayName, buf)
        FfiConverterOptionalString.write(value.avatarPath, buf)
        FfiConverterBoolean.write(value.blocked, buf)
        FfiConverterULong.write(value.mutedUntil, buf)
    }
}
