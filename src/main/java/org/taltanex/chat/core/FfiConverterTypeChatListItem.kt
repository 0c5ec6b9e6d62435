/*
 * Converts a ChatListItem to and from a ByteBuffer as fifteen fields laid end to end in a fixed
 * order, from the conversation id through the group state. Reading builds the item positionally
 * from those fields, and writing emits them in the same order. allocationSize adds up each field
 * converter's size for the given value, so a buffer can be allocated before write. Because strings
 * and the Optional converters are sized per value, the total is worked out for each item rather
 * than fixed.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeChatListItem: FfiConverterRustBuffer<ChatListItem> {
    override fun read(buf: ByteBuffer): ChatListItem {
        // Four Optional Strings are read at different slots, and each must land on the right
        // constructor parameter, since the wire has no names to catch a mix-up.
        return ChatListItem(
            FfiConverterTypeConversationId.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterTypeChatState.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterOptionalTypeGroupState.read(buf),
        )
    }

    override fun allocationSize(value: ChatListItem) = (
            FfiConverterTypeConversationId.allocationSize(value.id) +
            FfiConverterOptionalString.allocationSize(value.title) +
            FfiConverterOptionalString.allocationSize(value.username) +
            FfiConverterOptionalString.allocationSize(value.avatarPath) +
            FfiConverterUInt.allocationSize(value.unread) +
            FfiConverterOptionalULong.allocationSize(value.lastAt) +
            FfiConverterOptionalString.allocationSize(value.lastBody) +
            FfiConverterULong.allocationSize(value.mutedUntil) +
            FfiConverterTypeChatState.allocationSize(value.state) +
            FfiConverterBoolean.allocationSize(value.accepted) +
            FfiConverterBoolean.allocationSize(value.blocked) +
            FfiConverterOptionalString.allocationSize(value.badge) +
            FfiConverterBoolean.allocationSize(value.verified) +
            FfiConverterUInt.allocationSize(value.memberCount) +
            FfiConverterOptionalTypeGroupState.allocationSize(value.groupState)
    )

    override fun write(value: ChatListItem, buf: ByteBuffer) {
        FfiConverterTypeConversationId.write(value.id, buf)
        FfiConverterOptionalString.write(value.title, buf)
        FfiConverterOptionalString.write(value.username, buf)
        FfiConverterOptionalString.write(value.avatarPath, buf)
        FfiConverterUInt.write(value.unread, buf)
        FfiConverterOptionalULong.write(value.lastAt, buf)
        FfiConverterOptionalString.write(value.lastBody, buf)
        FfiConverterULong.write(value.mutedUntil, buf)
        FfiConverterTypeChatState.write(value.state, buf)
        // accepted and blocked are neighbouring Booleans, so exchanging these lines would decode
        // without error but flip their meanings.
        FfiConverterBoolean.write(value.accepted, buf)
        FfiConverterBoolean.write(value.blocked, buf)
        FfiConverterOptionalString.write(value.badge, buf)
        FfiConverterBoolean.write(value.verified, buf)
        FfiConverterUInt.write(value.memberCount, buf)
        FfiConverterOptionalTypeGroupState.write(value.groupState, buf)
    }
}
