/*
 * Converts a SignupConfig, whose only field is the mode string, to and from a byte buffer through
 * the string converter.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeSignupConfig: FfiConverterRustBuffer<SignupConfig> {
    override fun read(buf: ByteBuffer): SignupConfig = SignupConfig(
        FfiConverterString.read(buf),
    )

    override fun allocationSize(value: SignupConfig) = (
            FfiConverterString.allocationSize(value.mode)
    )

    override fun write(value: SignupConfig, buf: ByteBuffer) {
        FfiConverterString.write(value.mode, buf)
    }
}
