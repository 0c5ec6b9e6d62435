/*
 * Converts a GroupInviteLink to and from a byte buffer as two strings, url then webUrl.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeGroupInviteLink: FfiConverterRustBuffer<GroupInviteLink> {
    override fun read(buf: ByteBuffer): GroupInviteLink {
        return GroupInviteLink(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: GroupInviteLink) = (
            FfiConverterString.allocationSize(value.url) +
            FfiConverterString.allocationSize(value.webUrl)
    )

    /**
     * Both fields are strings, so swapping these writes would not fail but would exchange url and
     * webUrl when read back.
     */
    override fun write(value: GroupInviteLink, buf: ByteBuffer) {
        FfiConverterString.write(value.url, buf)
        FfiConverterString.write(value.webUrl, buf)
    }
}
