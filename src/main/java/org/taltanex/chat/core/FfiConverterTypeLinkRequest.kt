/*
 * Passes a LinkRequest as a long handle: lower and lift convert between object and handle, and
 * read and write move it as eight bytes.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

object FfiConverterTypeLinkRequest: FfiConverter<LinkRequest, Long> {
    override fun lower(value: LinkRequest) = value.uniffiCloneHandle()

    override fun lift(value: Long) =
        LinkRequest(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: LinkRequest) = 8UL

    override fun write(value: LinkRequest, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
