/*
 * Converts ChatState to and from a byte buffer as three booleans followed by a string, in the
 * fixed order pinned, archived, markedUnread, wallpaperId. read, allocationSize and write must all
 * keep that same order.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeChatState: FfiConverterRustBuffer<ChatState> {
    override fun read(buf: ByteBuffer): ChatState {
        // Arguments are positional, so each read must line up with the constructor parameter in
        // the same place.
        return ChatState(
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: ChatState) = (
            FfiConverterBoolean.allocationSize(value.pinned) +
            FfiConverterBoolean.allocationSize(value.archived) +
            FfiConverterBoolean.allocationSize(value.markedUnread) +
            FfiConverterString.allocationSize(value.wallpaperId)
    )

    override fun write(value: ChatState, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.pinned, buf)
        FfiConverterBoolean.write(value.archived, buf)
        FfiConverterBoolean.write(value.markedUnread, buf)
        FfiConverterString.write(value.wallpaperId, buf)
    }
}
