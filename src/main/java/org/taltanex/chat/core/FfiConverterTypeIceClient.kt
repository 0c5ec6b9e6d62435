/*
 * Passes IceClient objects as 64-bit handles. lower hands out the result of uniffiCloneHandle,
 * while lift wraps a received handle in a new IceClient. read and write carry that handle through
 * the buffer as 8 bytes.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeIceClient: FfiConverter<IceClient, Long> {
    override fun lower(value: IceClient): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): IceClient {
        return IceClient(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): IceClient {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: IceClient) = 8UL

    override fun write(value: IceClient, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
