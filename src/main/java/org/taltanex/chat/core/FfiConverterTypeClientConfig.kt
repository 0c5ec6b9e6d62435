/*
 * Serializes ClientConfig field by field into a buffer and rebuilds it on read. write emits
 * dbPath, dbKey, filesDir, serverUrl, origin, trustRoot and licenceKey in that order,
 * allocationSize sums the same seven parts, and read consumes them in the same sequence, so a
 * buffer sized with allocationSize fits what write produces.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeClientConfig: FfiConverterRustBuffer<ClientConfig> {
    override fun read(buf: ByteBuffer): ClientConfig {
        return ClientConfig(
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: ClientConfig) = (
            FfiConverterString.allocationSize(value.dbPath) +
            FfiConverterByteArray.allocationSize(value.dbKey) +
            FfiConverterString.allocationSize(value.filesDir) +
            FfiConverterString.allocationSize(value.serverUrl) +
            FfiConverterOptionalString.allocationSize(value.origin) +
            FfiConverterByteArray.allocationSize(value.trustRoot) +
            FfiConverterByteArray.allocationSize(value.licenceKey)
    )

    override fun write(value: ClientConfig, buf: ByteBuffer) {
        FfiConverterString.write(value.dbPath, buf)
        FfiConverterByteArray.write(value.dbKey, buf)
        FfiConverterString.write(value.filesDir, buf)
        FfiConverterString.write(value.serverUrl, buf)
        // origin is the only nullable field here and goes through the optional-string converter on
        // both the read and write side.
        FfiConverterOptionalString.write(value.origin, buf)
        FfiConverterByteArray.write(value.trustRoot, buf)
        FfiConverterByteArray.write(value.licenceKey, buf)
    }
}
