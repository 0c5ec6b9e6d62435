package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeConversationId: FfiConverterRustBuffer<ConversationId> {
    override fun read(buf: ByteBuffer): ConversationId {
        // A leading Int tag selects the variant: 1 is Peer and 2 is Group. Any other tag throws
        // rather than picking a variant.
        return when(buf.getInt()) {
            1 -> ConversationId.Peer(
                FfiConverterByteArray.read(buf),
                )
            2 -> ConversationId.Group(
                FfiConverterByteArray.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: ConversationId) = when(value) {
        is ConversationId.Peer -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL +
            FfiConverterByteArray.allocationSize(value.accountId)
        )
        is ConversationId.Group -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL +
            FfiConverterByteArray.allocationSize(value.groupId)
        )
    }

    override fun write(value: ConversationId, buf: ByteBuffer) {
        when(value) {
            is ConversationId.Peer -> {
                // The tags written here must match the cases in read. Renumbering only one side
                // makes every id decode as the wrong variant or throw.
                buf.putInt(1)
                FfiConverterByteArray.write(value.accountId, buf)
            }
            is ConversationId.Group -> {
                buf.putInt(2)
                FfiConverterByteArray.write(value.groupId, buf)
            }
        }
    }
}
