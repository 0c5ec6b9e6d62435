package org.taltanex.chat.core

// Events reported by the chat core; conversation-scoped variants carry the peer.
sealed class IceEvent {
    /**
     * Data-class equality and hashCode compare the ByteArray fields by reference, so two events
     * with equal peer bytes in separate arrays are unequal; compare fields with contentEquals
     * instead. Because the class is sealed, every exhaustive when over IceEvent stops compiling
     * until a new subclass is handled.
     */
    data class NewMessage(val peer: ByteArray, val id: Long, val request: Boolean) : IceEvent() {
        /**
         * The empty companion gives extension functions a receiver, such as
         * NewMessage.Companion.from(...).
         */
        companion object
    }
    data class MessageUpdated(val peer: ByteArray, val id: Long) : IceEvent() {
        companion object
    }
    data class MessageExpired(val peer: ByteArray, val id: Long) : IceEvent() {
        companion object
    }
    data class IdentityChanged(val peer: ByteArray) : IceEvent() {
        companion object
    }
    data class Typing(val peer: ByteArray, val started: Boolean) : IceEvent() {
        companion object
    }
    data class ProfileUpdated(val peer: ByteArray) : IceEvent() {
        companion object
    }

    /// Incoming call from one of a peer's devices.
    data class Call(val peer: ByteArray, val deviceNo: UShort, val message: ByteArray) : IceEvent() {
        companion object
    }
    /**
     * These singletons carry no data; match them with is or ==.
     */
    object Replaced : IceEvent()
    object SignedOut : IceEvent()
    /// History requested by another of our devices.
    data class HistoryRequested(val deviceNo: UShort) : IceEvent() {
        companion object
    }
    /// History transfer progress.
    data class HistoryProgress(val outgoing: Boolean, val done: ULong, val total: ULong) : IceEvent() {
        companion object
    }
    /// End of the history transfer; an optional error tells why it failed.
    data class HistoryFinished(val outgoing: Boolean, val messages: ULong, val error: String?) : IceEvent() {
        companion object
    }

    // Connection and settings state.
    object Online : IceEvent()
    object Offline : IceEvent()
    object SettingsChanged : IceEvent()
    object DevicesChanged : IceEvent()

    // Group conversations, keyed by the group id.
    data class GroupMessage(val groupId: ByteArray, val id: Long, val request: Boolean) : IceEvent() {
        companion object
    }
    data class GroupUpdated(val groupId: ByteArray) : IceEvent() {
        companion object
    }
    data class GroupJoined(val groupId: ByteArray) : IceEvent() {
        companion object
    }
    data class GroupRemoved(val groupId: ByteArray) : IceEvent() {
        companion object
    }
    /**
     * The account field is separate from groupId, which identifies the group.
     */
    data class GroupTyping(val groupId: ByteArray, val account: ByteArray, val started: Boolean) : IceEvent() {
        companion object
    }
    /// A group moved; `to` is its new id.
    data class GroupMoved(val groupId: ByteArray, val to: ByteArray) : IceEvent() {
        companion object
    }
    /// Join requests pending for one of our groups.
    data class GroupJoinRequests(val groupId: ByteArray, val count: UInt) : IceEvent() {
        companion object
    }
    /// The answer to a join request we sent through a group link.
    data class GroupLinkAnswer(val linkId: ByteArray, val status: JoinRequestStatus) : IceEvent() {
        companion object
    }
    data class GroupMessageUpdated(val groupId: ByteArray, val id: Long) : IceEvent() {
        companion object
    }
    data class GroupMessageExpired(val groupId: ByteArray, val id: Long) : IceEvent() {
        companion object
    }

    /**
     * The empty companion lets extensions hang off IceEvent itself.
     */
    companion object
}
