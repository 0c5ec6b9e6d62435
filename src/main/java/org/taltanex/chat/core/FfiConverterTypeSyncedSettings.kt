/*
 * Converts SyncedSettings to and from a byte buffer, one field after another through each field's
 * own converter, including a nested NotificationPreview converter and two string lists. read,
 * allocationSize and write must keep the same nine fields in the same order, because each field is
 * decoded from the position where the one before it stopped. To add a field, add it at the same
 * place in all three methods.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeSyncedSettings: FfiConverterRustBuffer<SyncedSettings> {
    /**
     * Arguments go to the SyncedSettings constructor by position, so their order must match the
     * constructor's parameters as well as the write order.
     */
    override fun read(buf: ByteBuffer): SyncedSettings = SyncedSettings(
        FfiConverterBoolean.read(buf),
        FfiConverterBoolean.read(buf),
        FfiConverterOptionalBoolean.read(buf),
        FfiConverterUInt.read(buf),
        FfiConverterTypeNotificationPreview.read(buf),
        FfiConverterSequenceString.read(buf),
        FfiConverterSequenceString.read(buf),
        FfiConverterBoolean.read(buf),
        FfiConverterBoolean.read(buf),
    )

    /**
     * The size is the sum of the nine field sizes, so the size of the two string lists depends on
     * their contents.
     */
    override fun allocationSize(value: SyncedSettings) = (
            FfiConverterBoolean.allocationSize(value.readReceipts) +
            FfiConverterBoolean.allocationSize(value.typingIndicators) +
            FfiConverterOptionalBoolean.allocationSize(value.linkPreviews) +
            FfiConverterUInt.allocationSize(value.defaultExpireTimer) +
            FfiConverterTypeNotificationPreview.allocationSize(value.notificationPreview) +
            FfiConverterSequenceString.allocationSize(value.stickerPackOrder) +
            FfiConverterSequenceString.allocationSize(value.hiddenStickerPacks) +
            FfiConverterBoolean.allocationSize(value.callRelayOnly) +
            FfiConverterBoolean.allocationSize(value.unlisted)
    )

    /**
     * linkPreviews goes through the optional boolean converter, so a null value is written as well
     * as true or false.
     */
    override fun write(value: SyncedSettings, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.readReceipts, buf)
        FfiConverterBoolean.write(value.typingIndicators, buf)
        FfiConverterOptionalBoolean.write(value.linkPreviews, buf)
        FfiConverterUInt.write(value.defaultExpireTimer, buf)
        FfiConverterTypeNotificationPreview.write(value.notificationPreview, buf)
        FfiConverterSequenceString.write(value.stickerPackOrder, buf)
        FfiConverterSequenceString.write(value.hiddenStickerPacks, buf)
        FfiConverterBoolean.write(value.callRelayOnly, buf)
        FfiConverterBoolean.write(value.unlisted, buf)
    }
}
