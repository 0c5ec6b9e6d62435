/*
 * Converts TurnCredentials to and from a byte buffer as a list of url strings, then username,
 * credential and an unsigned long ttl. read, allocationSize and write keep this order.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeTurnCredentials: FfiConverterRustBuffer<TurnCredentials> {
    /**
     * username and credential are both strings, so if their order here differed from write, the
     * two values would be silently swapped.
     */
    override fun read(buf: ByteBuffer): TurnCredentials = TurnCredentials(
        FfiConverterSequenceString.read(buf),
        FfiConverterString.read(buf),
        FfiConverterString.read(buf),
        FfiConverterULong.read(buf),
    )

    override fun allocationSize(value: TurnCredentials) = (
            FfiConverterSequenceString.allocationSize(value.urls) +
            FfiConverterString.allocationSize(value.username) +
            FfiConverterString.allocationSize(value.credential) +
            FfiConverterULong.allocationSize(value.ttl)
    )

    /**
     * Each write continues from the buffer's current position, so the order of these four calls
     * sets the layout that read expects.
     */
    override fun write(value: TurnCredentials, buf: ByteBuffer) {
        FfiConverterSequenceString.write(value.urls, buf)
        FfiConverterString.write(value.username, buf)
        FfiConverterString.write(value.credential, buf)
        FfiConverterULong.write(value.ttl, buf)
    }
}
