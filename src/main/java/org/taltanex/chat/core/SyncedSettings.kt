package org.taltanex.chat.core

/** Settings shared between the account's devices. */
data class SyncedSettings(
    var readReceipts: Boolean,
    var typingIndicators: Boolean,
    var linkPreviews: Boolean?,
    var defaultExpireTimer: UInt,
    var notificationPreview: NotificationPreview,
    var stickerPackOrder: List<String>,
    var hiddenStickerPacks: List<String>,
    var callRelayOnly: Boolean,
    var unlisted: Boolean,
) {
    companion object
}
