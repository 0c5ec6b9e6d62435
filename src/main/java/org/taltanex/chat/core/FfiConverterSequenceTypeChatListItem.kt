/*
 * Serializes lists of ChatListItem as an Int count followed by the items one after another,
 * delegating each item to FfiConverterTypeChatListItem.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

object FfiConverterSequenceTypeChatListItem : FfiConverterRustBuffer<List<ChatListItem>> {
    override fun read(buf: ByteBuffer): List<ChatListItem> {
        val len = buf.getInt()
        return List<ChatListItem>(len) {
            FfiConverterTypeChatListItem.read(buf)
        }
    }

    override fun allocationSize(value: List<ChatListItem>): ULong {
        val sizeForLength = 4UL
        // Sizes come from the element converter, so an empty list needs exactly the 4 count bytes
        // and two 12-byte items need 28.
        val sizeForItems = value.map { FfiConverterTypeChatListItem.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ChatListItem>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeChatListItem.write(it, buf)
        }
    }
}
