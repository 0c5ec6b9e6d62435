package org.taltanex.chat.core

/** A stored message as surfaced to the UI. */
data class Message(
    var id: Long,
    var peer: ByteArray,
    /** The participant who wrote it — for 1:1 that's [peer]; in a group it's the
     *  actual author. `peer` is the conversation it belongs to. */
    var author: ByteArray,
    var sentAt: ULong,
    var receivedAt: ULong,
    var kind: MessageKind,
    var body: String,
    var outgoing: Boolean,
    var status: MessageStatus,
    var expireTimer: UInt,
    var expiresAt: ULong?,
    var edited: Boolean,
    var deleted: Boolean,
    var attachments: List<Attachment>,
    var forwarded: Boolean,
    var reactions: List<Reaction>,
    var quote: Quote?,
    var sticker: Sticker?,
    var viewOnce: Boolean,
    /** When a view-once photo was first opened. */
    var viewedAt: ULong?,
    /** True for a view-once photo that has expired. */
    var viewOnceExpired: Boolean,
    var preview: String,
    // Group plumbing — the group this message belongs to (null for 1:1), whether an
    // admin removed it from the group, and the membership change it describes (if a
    // SYSTEM event).
    var groupId: ByteArray? = null,
    var removedByAdmin: Boolean = false,
    var system: GroupSystemEvent? = null,
) {
    /**
     * Left empty so helpers can be added as Message.Companion extensions. As a data class, equals
     * and hashCode compare peer, author and groupId by array reference, not by content.
     */
    companion object
}
