/*
 * Converts GroupSettings to and from a ByteBuffer as three GroupAccess values, editInfo,
 * addMembers and send, followed by the UInt expireTimer.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupSettings : FfiConverterRustBuffer<GroupSettings> {
    override fun read(buf: ByteBuffer): GroupSettings {
        // The three GroupAccess reads share one type, so only their position tells editInfo,
        // addMembers and send apart. Swapping two would decode without error.
        return GroupSettings(
            FfiConverterTypeGroupAccess.read(buf),
            FfiConverterTypeGroupAccess.read(buf),
            FfiConverterTypeGroupAccess.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: GroupSettings) = (
            FfiConverterTypeGroupAccess.allocationSize(value.`editInfo`) +
            FfiConverterTypeGroupAccess.allocationSize(value.`addMembers`) +
            FfiConverterTypeGroupAccess.allocationSize(value.`send`) +
            FfiConverterUInt.allocationSize(value.`expireTimer`)
    )

    /**
     * Must keep the same order as read and allocationSize.
     */
    override fun write(value: GroupSettings, buf: ByteBuffer) {
            FfiConverterTypeGroupAccess.write(value.`editInfo`, buf)
            FfiConverterTypeGroupAccess.write(value.`addMembers`, buf)
            FfiConverterTypeGroupAccess.write(value.`send`, buf)
            FfiConverterUInt.write(value.`expireTimer`, buf)
    }
}
