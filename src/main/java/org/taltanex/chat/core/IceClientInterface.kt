package org.taltanex.chat.core

/**
 * The messaging client: [start] it with an [EventListener], then drive the
 * account, send messages and read chats, groups, devices and calls back.
 */
interface IceClientInterface {
    /** Start the client; events are delivered to [listener]. */
    fun start(listener: EventListener)

    /** Stop the client. */
    fun stop()

    /** Drop the current connection and reconnect. */
    fun reconnect()

    /** Reconnect only when the current connection is not alive. */
    fun reconnectIfDead()

    /** The current connection state. */
    fun connectionState(): ConnectionState

    /** The account this install holds. */
    fun account(): AccountInfo?

    /** This account's username. */
    fun username(): String?

    /** Look up the account behind a username. */
    suspend fun lookupUsername(username: String): ByteArray

    /** Chat list rows. */
    suspend fun chatList(): List<ChatListItem>

    /** Contacts that are blocked. */
    suspend fun blockedContacts(): List<Conversation>

    /** One contact. */
    suspend fun contact(peer: ByteArray): Conversation?

    /** Block or unblock a peer. */
    suspend fun setBlocked(peer: ByteArray, blocked: Boolean)

    /** The most recent [limit] messages with [peer]. */
    suspend fun messages(peer: ByteArray, limit: UInt): List<Message>

    /** A page of one conversation's messages. */
    suspend fun conversationMessages(conversation: ConversationId, limit: UInt): List<Message>

    /** Conversation rows. */
    suspend fun conversations(): List<Conversation>

    /** Set or clear an emoji reaction. */
    suspend fun react(messageId: Long, emoji: String?)

    /** The disappearing-message timer for a 1:1 chat. Returns the applied seconds. */
    suspend fun setExpireTimer(peer: ByteArray, seconds: UInt): UInt

    /** The muted-until deadline for [peer] (epoch ms). */
    suspend fun setMuted(peer: ByteArray, untilMs: ULong)

    /** Delete a message from this device only. */
    suspend fun deleteForMe(messageId: Long)

    /** Delete a message for everyone. */
    suspend fun deleteForEveryone(messageId: Long)

    /** Fetch the body of a view-once message. */
    suspend fun openViewOnce(messageId: Long): String

    /** Close a view-once message. */
    suspend fun closeViewOnce(messageId: Long)

    /** Edit a previously sent text message. */
    suspend fun editMessage(messageId: Long, body: String)

    /** Forward a message to one or more peers. Returns the new outbound rows. */
    suspend fun forwardMessage(messageId: Long, peers: List<ByteArray>): List<Message>

    /** Safety number for a peer. */
    suspend fun safetyNumber(peer: ByteArray): SafetyNumber

    /** Mark a peer verified or unverified. */
    suspend fun setVerified(peer: ByteArray, verified: Boolean)

    /** Check a scanned verification QR code against [peer]. */
    suspend fun checkVerificationQr(peer: ByteArray, scanned: ByteArray): QrCheck

    /** Accept a pending identity change. */
    suspend fun acceptIdentityChange(peer: ByteArray)

    /** Trigger a sync pass, waiting at most [timeoutMs]. */
    suspend fun syncNow(timeoutMs: UInt): Boolean

    /** Create an account. */
    suspend fun createAccount(
        username: String,
        licenseKey: String?,
        platform: String,
    ): CreatedAccount

    /** Recover an account from username + recovery words + PIN. */
    suspend fun recoverAccount(
        username: String,
        recoveryWords: String,
        pin: String?,
        platform: String,
    ): AccountInfo

    /** Set or replace the recovery PIN. */
    suspend fun setRecoveryPin(pin: String?)

    /** Delete the chat with [peer]. */
    suspend fun deleteChat(peer: ByteArray)

    /** Delete the account. */
    suspend fun deleteAccount()

    /** Repair a group, dropping the given members. */
    suspend fun repairGroup(groupId: ByteArray, drop: List<ByteArray>): GroupInfo

    /** Start linking a new device. */
    suspend fun beginLink(): LinkRequest

    /** Link a device from its QR payload. */
    suspend fun linkDevice(qr: String): UShort

    /** Like [linkDevice] but carries history with the link. */
    suspend fun linkDeviceWith(qr: String, history: HistoryTransfer?): UShort

    /** Remove a device from the account. */
    suspend fun removeDevice(deviceNo: UShort)

    /** Rename this device. */
    suspend fun renameThisDevice(name: String)

    /** Unlink this device. */
    suspend fun unlinkThisDevice()

    /** Mark a received voice message played. */
    suspend fun markVoicePlayed(attachmentId: Long)

    /** Preview a group link without joining. */
    suspend fun previewGroupLink(url: String): GroupLinkPreview

    /** Sync groups. */
    suspend fun syncGroups()

    /** Redeem a license key for this account. */
    suspend fun redeemLicense(licenseKey: String): License

    /** Delete the push token. */
    suspend fun deletePushToken()

    /** Register or replace the push token. */
    suspend fun setPushToken(kind: String, token: String)

    suspend fun accept(peer: ByteArray)

    /**
     * Returns a list of NotAddedMember, as answerJoinRequest and retryPendingMembers do.
     */
    suspend fun addGroupMembers(groupId: ByteArray, accounts: List<ByteArray>): List<NotAddedMember>

    suspend fun answerJoinRequest(groupId: ByteArray, account: ByteArray, approve: Boolean): List<NotAddedMember>

    /**
     * Not suspending, unlike most members, so it can be called outside a coroutine.
     */
    fun callHistory(limit: UInt): List<CallLogEntry>

    /**
     * Not suspending; the same limit and return type as callHistory, narrowed to one peer.
     */
    fun callLog(peer: ByteArray, limit: UInt): List<CallLogEntry>

    suspend fun cancelHistory()

    suspend fun confirmUsername(username: String): String

    suspend fun createGroup(group: NewGroup): GroupCreated

    /**
     * Not suspending. The id is nullable, so callers may pass null.
     */
    fun deleteCallHistory(id: Long?)

    suspend fun deviceAllowance(): DeviceAllowance

    suspend fun devices(): List<Device>

    suspend fun downloadAttachment(attachmentId: Long)

    /**
     * Title and description both default to null, so a caller can name just one of them.
     */
    suspend fun editGroupInfo(groupId: ByteArray, title: String? = null, description: String? = null)

    suspend fun estimateHistory(options: HistoryTransfer): HistoryEstimate

    /**
     * Takes ConversationId targets, where forwardMessage takes peer byte arrays.
     */
    suspend fun forwardMessageTo(messageId: Long, to: List<ConversationId>): List<Message>

    suspend fun group(groupId: ByteArray): GroupInfo?

    suspend fun groupInviteLink(groupId: ByteArray): GroupInviteLink?

    suspend fun groupJoinRequests(groupId: ByteArray): List<JoinRequest>

    suspend fun groupReceipts(messageId: Long): GroupReceipts

    suspend fun groups(): List<GroupInfo>

    suspend fun joinRequestStatus(url: String): JoinRequestStatus

    suspend fun leaveGroup(groupId: ByteArray)

    suspend fun license(): License

    suspend fun markConversationRead(conversation: ConversationId)

    suspend fun markRead(peer: ByteArray)

    /**
     * Not suspending, unlike privacy() and syncedSettings().
     */
    fun myProfile(): MyProfile

    suspend fun privacy(): Privacy

    suspend fun profiles(accounts: List<ByteArray>): List<MemberProfile>

    suspend fun readdGroupMember(groupId: ByteArray, account: ByteArray)

    /**
     * Not suspending. Returns a Long for the recorded entry.
     */
    fun recordCall(entry: CallLogEntry): Long

    suspend fun removeGroupMembers(groupId: ByteArray, accounts: List<ByteArray>)

    suspend fun requestHistory()

    suspend fun requestToJoinGroup(url: String)

    /**
     * Returns a GroupInviteLink, the same type groupInviteLink and setGroupInviteLink return.
     */
    suspend fun resetGroupInviteLink(groupId: ByteArray): GroupInviteLink

    suspend fun respondGroupRequest(groupId: ByteArray, action: GroupRequestAction)

    suspend fun retryPendingMembers(groupId: ByteArray): List<NotAddedMember>

    suspend fun sendCall(peer: ByteArray, message: ByteArray)

    /**
     * replyTo is a Long like the message ids used elsewhere. By default it is null and viewOnce is
     * false.
     */
    suspend fun sendFiles(
        peer: ByteArray,
        files: List<OutgoingFile>,
        caption: String,
        replyTo: Long? = null,
        viewOnce: Boolean = false,
    ): Message

    /**
     * Same as sendFiles but addressed by ConversationId instead of peer bytes.
     */
    suspend fun sendFilesTo(
        conversation: ConversationId,
        files: List<OutgoingFile>,
        caption: String,
        replyTo: Long? = null,
        viewOnce: Boolean = false,
    ): Message

    /**
     * deviceNo is a UShort, the same type linkDevice returns and removeDevice takes.
     */
    suspend fun sendHistory(deviceNo: UShort, options: HistoryTransfer)

    suspend fun sendSticker(
        peer: ByteArray,
        packId: String,
        stickerId: String,
        emoji: String,
        replyTo: Long? = null,
    ): Message

    /**
     * Same as sendSticker but addressed by ConversationId.
     */
    suspend fun sendStickerTo(
        conversation: ConversationId,
        packId: String,
        stickerId: String,
        emoji: String,
        replyTo: Long? = null,
    ): Message

    suspend fun sendText(peer: ByteArray, body: String, replyTo: Long? = null): Message

    /**
     * Same as sendText but addressed by ConversationId.
     */
    suspend fun sendTextTo(conversation: ConversationId, body: String, replyTo: Long? = null): Message

    suspend fun setChatState(conversation: ConversationId, state: ChatState)

    /**
     * untilMs is a ULong, as in setMuted, whose doc gives it as epoch milliseconds.
     */
    suspend fun setConversationMuted(conversation: ConversationId, untilMs: ULong)

    /**
     * ConversationId form of setTyping.
     */
    suspend fun setConversationTyping(conversation: ConversationId, started: Boolean)

    suspend fun setGroupAdmin(groupId: ByteArray, account: ByteArray, admin: Boolean)

    /**
     * Returns a UInt, as setExpireTimer does for 1:1 chats, whose doc calls it the applied
     * seconds.
     */
    suspend fun setGroupExpireTimer(groupId: ByteArray, seconds: UInt): UInt

    suspend fun setGroupInviteLink(groupId: ByteArray, on: Boolean): GroupInviteLink?

    suspend fun setGroupPhoto(groupId: ByteArray, photoPath: String?)

    /**
     * GroupSettings.expireTimer defaults to 0u, so a value built without it sends zero.
     */
    suspend fun setGroupSettings(groupId: ByteArray, settings: GroupSettings)

    suspend fun setPrivacy(readReceipts: Boolean, typingIndicators: Boolean)

    /**
     * All three arguments are required; there are no defaults.
     */
    suspend fun setProfile(name: String?, avatarPath: String?, removeAvatar: Boolean)

    suspend fun setSyncedSettings(settings: SyncedSettings)

    suspend fun setTyping(peer: ByteArray, started: Boolean)

    suspend fun signupConfig(): SignupConfig

    suspend fun syncedSettings(): SyncedSettings

    suspend fun turnCredentials(): TurnCredentials

    /**
     * Empty companion so extensions can be declared on IceClientInterface.Companion.
     */
    companion object
}
