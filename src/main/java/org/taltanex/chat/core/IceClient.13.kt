/*
 * Wraps a native client handle and exposes the chat operations of IceClientInterface as suspending
 * methods. Each operation forwards its own arguments, with this client put first, to a same-named
 * function and returns whatever that call returns. The handle is released through destroy, which
 * close also reaches. The AtomicBoolean wasDestroyed lets the native free in UniffiCleanAction run
 * only for the first of those calls. The forwarding methods do not read wasDestroyed, so callers
 * finish their operations before closing the client.
 */
package org.taltanex.chat.core

import java.util.concurrent.atomic.AtomicBoolean

/**
 * handle holds the native object's identifier as a Long, and a value of 0 makes UniffiCleanAction
 * skip the free. The class is declared open, so subclasses can override destroy and the forwarding
 * methods.
 */
open class IceClient(private val handle: Long,
) : Disposable, AutoCloseable, IceClientInterface {

    /**
     * An empty companion object still lets extension functions be declared on IceClient.Companion
     * and called through the class name.
     */
    companion object

    /**
     * Starts false and is only ever changed to true, by the compareAndSet in destroy. It is never
     * reset, so a destroyed client stays destroyed.
     */
    private val wasDestroyed = AtomicBoolean(false)

    override fun destroy() {
        // The native handle is freed at most once, however often destroy or close is called.
        if (wasDestroyed.compareAndSet(false, true)) {
            // The clean action runs at once on the calling thread, so the native free has
            // finished, or its status check has thrown, before destroy returns.
            UniffiCleanAction(handle).run()
        }
    }

    override fun close() {
        // Routing close through destroy makes a use block free the handle on exit, also when the
        // block throws. Calling close after an explicit destroy does nothing more.
        this.destroy()
    }

    // Frees the native client handle once the object is cleaned up.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // A zero handle returns before any native call, so neither the free call nor the
            // status check happens for it.
            if (handle == 0L) {
                return
            }
            // The status is checked with UniffiNullRustCallStatusErrorHandler, typed for
            // InternalException, not with a handler for the IceException that the forwarding
            // methods declare.
            val errorHandler: UniffiRustCallStatusErrorHandler<InternalException> = UniffiNullRustCallStatusErrorHandler
            // A fresh status object is created for this one call, and the native function writes
            // its outcome into it instead of returning it.
            val uniffiRustCallStatus = UniffiRustCallStatus()
            // The handle passed here is the one captured when the clean action was built in
            // destroy, which is the constructor's value.
            UniffiLib.uniffi_ice_ffi_fn_free_iceclient(
                handle,
                uniffiRustCallStatus,
            )

            // The check comes after the native call because only then does the status hold the
            // result. Failures are reported through uniffiCheckCallStatus to whoever called
            // destroy or close.
            uniffiCheckCallStatus(errorHandler, uniffiRustCallStatus)
        }
    }

    @Throws(IceException::class) override suspend fun acceptIdentityChange(peer: ByteArray) = this.acceptIdentityChange(this, peer)

    @Throws(IceException::class) override suspend fun addGroupMembers(groupId: ByteArray, accounts: List<ByteArray>) = this.addGroupMembers(this, groupId, accounts)

    @Throws(IceException::class) override suspend fun answerJoinRequest(groupId: ByteArray, account: ByteArray, approve: Boolean) = this.answerJoinRequest(this, groupId, account, approve)

    @Throws(IceException::class) override suspend fun beginLink() = this.beginLink(this)

    @Throws(IceException::class) override suspend fun blockedContacts() = this.blockedContacts(this)

    @Throws(IceException::class) override suspend fun cancelHistory() = this.cancelHistory(this)

    @Throws(IceException::class) override suspend fun chatList() = this.chatList(this)

    @Throws(IceException::class) override suspend fun checkVerificationQr(peer: ByteArray, scanned: ByteArray) = this.checkVerificationQr(this, peer, scanned)

    @Throws(IceException::class) override suspend fun closeViewOnce(messageId: Long) = this.closeViewOnce(this, messageId)

    @Throws(IceException::class) override suspend fun confirmUsername(username: String) = this.confirmUsername(this, username)

    @Throws(IceException::class) override suspend fun contact(peer: ByteArray) = this.contact(this, peer)

    /**
     * conversationMessages takes a ConversationId where messages takes a peer ByteArray. limit is
     * an unsigned UInt and is passed on without any bounds check here.
     */
    @Throws(IceException::class) override suspend fun conversationMessages(conversation: ConversationId, limit: UInt) = this.conversationMessages(this, conversation, limit)

    @Throws(IceException::class) override suspend fun conversations() = this.conversations(this)

    /**
     * The three Strings go through in the order username, licenseKey, platform. Because all share
     * one type, two swapped arguments at a call site still compile, so named arguments keep them
     * apart.
     */
    @Throws(IceException::class) override suspend fun createAccount(username: String, licenseKey: String, platform: String) = this.createAccount(this, username, licenseKey, platform)

    @Throws(IceException::class) override suspend fun createGroup(group: NewGroup) = this.createGroup(this, group)

    @Throws(IceException::class) override suspend fun deleteAccount() = this.deleteAccount(this)

    @Throws(IceException::class) override suspend fun deleteChat(peer: ByteArray) = this.deleteChat(this, peer)

    @Throws(IceException::class) override suspend fun deleteForEveryone(messageId: Long) = this.deleteForEveryone(this, messageId)

    @Throws(IceException::class) override suspend fun deleteForMe(messageId: Long) = this.deleteForMe(this, messageId)

    @Throws(IceException::class) override suspend fun deletePushToken() = this.deletePushToken(this)

    @Throws(IceException::class) override suspend fun deviceAllowance() = this.deviceAllowance(this)

    @Throws(IceException::class) override suspend fun devices() = this.devices(this)

    @Throws(IceException::class) override suspend fun downloadAttachment(attachmentId: Long) = this.downloadAttachment(this, attachmentId)

    @Throws(IceException::class) override suspend fun editGroupInfo(groupId: ByteArray, title: String, description: String) = this.editGroupInfo(this, groupId, title, description)

    @Throws(IceException::class) override suspend fun editMessage(messageId: Long, body: String) = this.editMessage(this, messageId, body)

    @Throws(IceException::class) override suspend fun estimateHistory(options: HistoryTransfer) = this.estimateHistory(this, options)

    @Throws(IceException::class) override suspend fun forwardMessage(messageId: Long, peers: List<ByteArray>) = this.forwardMessage(this, messageId, peers)

    @Throws(IceException::class) override suspend fun forwardMessageTo(messageId: Long, to: List<ConversationId>) = this.forwardMessageTo(this, messageId, to)

    @Throws(IceException::class) override suspend fun group(groupId: ByteArray) = this.group(this, groupId)

    @Throws(IceException::class) override suspend fun groupInviteLink(groupId: ByteArray) = this.groupInviteLink(this, groupId)

    @Throws(IceException::class) override suspend fun groupJoinRequests(groupId: ByteArray) = this.groupJoinRequests(this, groupId)

    @Throws(IceException::class) override suspend fun groupReceipts(messageId: Long) = this.groupReceipts(this, messageId)

    @Throws(IceException::class) override suspend fun groups() = this.groups(this)

    @Throws(IceException::class) override suspend fun joinRequestStatus(url: String) = this.joinRequestStatus(this, url)

    @Throws(IceException::class) override suspend fun leaveGroup(groupId: ByteArray) = this.leaveGroup(this, groupId)

    @Throws(IceException::class) override suspend fun license() = this.license(this)

    @Throws(IceException::class) override suspend fun linkDevice(qr: String) = this.linkDevice(this, qr)

    /**
     * linkDeviceWith adds a HistoryTransfer to what linkDevice takes. estimateHistory and
     * sendHistory take the same options type.
     */
    @Throws(IceException::class) override suspend fun linkDeviceWith(qr: String, history: HistoryTransfer) = this.linkDeviceWith(this, qr, history)

    @Throws(IceException::class) override suspend fun lookupUsername(username: String) = this.lookupUsername(this, username)

    @Throws(IceException::class) override suspend fun markConversationRead(conversation: ConversationId) = this.markConversationRead(this, conversation)

    @Throws(IceException::class) override suspend fun markRead(peer: ByteArray) = this.markRead(this, peer)

    @Throws(IceException::class) override suspend fun markVoicePlayed(attachmentId: Long) = this.markVoicePlayed(this, attachmentId)

    @Throws(IceException::class) override suspend fun messages(peer: ByteArray, limit: UInt) = this.messages(this, peer, limit)

    @Throws(IceException::class) override suspend fun openViewOnce(messageId: Long) = this.openViewOnce(this, messageId)

    @Throws(IceException::class) override suspend fun previewGroupLink(url: String) = this.previewGroupLink(this, url)

    @Throws(IceException::class) override suspend fun privacy() = this.privacy(this)

    @Throws(IceException::class) override suspend fun profiles(accounts: List<ByteArray>) = this.profiles(this, accounts)

    @Throws(IceException::class) override suspend fun react(messageId: Long, emoji: String) = this.react(this, messageId, emoji)

    @Throws(IceException::class) override suspend fun readdGroupMember(groupId: ByteArray, account: ByteArray) = this.readdGroupMember(this, groupId, account)

    /**
     * recoverAccount passes four Strings in a fixed order: username, recoveryWords, pin, platform.
     * Arguments of the same type can be swapped at a call site without a compile error.
     */
    @Throws(IceException::class) override suspend fun recoverAccount(username: String, recoveryWords: String, pin: String, platform: String) = this.recoverAccount(this, username, recoveryWords, pin, platform)

    @Throws(IceException::class) override suspend fun redeemLicense(licenseKey: String) = this.redeemLicense(this, licenseKey)

    /**
     * deviceNo is a UShort, so callers holding an Int must convert it, and values above 65535
     * cannot be expressed. sendHistory takes the device number as the same type.
     */
    @Throws(IceException::class) override suspend fun removeDevice(deviceNo: UShort) = this.removeDevice(this, deviceNo)

    @Throws(IceException::class) override suspend fun removeGroupMembers(groupId: ByteArray, accounts: List<ByteArray>) = this.removeGroupMembers(this, groupId, accounts)

    @Throws(IceException::class) override suspend fun renameThisDevice(name: String) = this.renameThisDevice(this, name)

    @Throws(IceException::class) override suspend fun repairGroup(groupId: ByteArray, drop: List<ByteArray>) = this.repairGroup(this, groupId, drop)

    @Throws(IceException::class) override suspend fun requestHistory() = this.requestHistory(this)

    @Throws(IceException::class) override suspend fun requestToJoinGroup(url: String) = this.requestToJoinGroup(this, url)

    @Throws(IceException::class) override suspend fun resetGroupInviteLink(groupId: ByteArray) = this.resetGroupInviteLink(this, groupId)

    @Throws(IceException::class) override suspend fun respondGroupRequest(groupId: ByteArray, action: GroupRequestAction) = this.respondGroupRequest(this, groupId, action)

    @Throws(IceException::class) override suspend fun retryPendingMembers(groupId: ByteArray) = this.retryPendingMembers(this, groupId)

    @Throws(IceException::class) override suspend fun safetyNumber(peer: ByteArray) = this.safetyNumber(this, peer)

    @Throws(IceException::class) override suspend fun sendCall(peer: ByteArray, message: ByteArray) = this.sendCall(this, peer, message)

    /**
     * replyTo is nullable and forwarded unchanged, null included. sendFiles and sendFilesTo differ
     * only in addressing a peer ByteArray or a ConversationId, and all other parameters go through
     * in the same order.
     */
    @Throws(IceException::class) override suspend fun sendFiles(peer: ByteArray, files: List<OutgoingFile>, caption: String, replyTo: Long?, viewOnce: Boolean) = this.sendFiles(this, peer, files, caption, replyTo, viewOnce)

    @Throws(IceException::class) override suspend fun sendFilesTo(conversation: ConversationId, files: List<OutgoingFile>, caption: String, replyTo: Long?, viewOnce: Boolean) = this.sendFilesTo(this, conversation, files, caption, replyTo, viewOnce)

    @Throws(IceException::class) override suspend fun sendHistory(deviceNo: UShort, options: HistoryTransfer) = this.sendHistory(this, deviceNo, options)

    @Throws(IceException::class) override suspend fun sendSticker(peer: ByteArray, packId: String, stickerId: String, emoji: String, replyTo: Long?) = this.sendSticker(this, peer, packId, stickerId, emoji, replyTo)

    @Throws(IceException::class) override suspend fun sendStickerTo(conversation: ConversationId, packId: String, stickerId: String, emoji: String, replyTo: Long?) = this.sendStickerTo(this, conversation, packId, stickerId, emoji, replyTo)

    /**
     * The same split between a peer ByteArray and a ConversationId holds for sendText and
     * sendTextTo and for sendSticker and sendStickerTo, with replyTo nullable in each.
     */
    @Throws(IceException::class) override suspend fun sendText(peer: ByteArray, body: String, replyTo: Long?) = this.sendText(this, peer, body, replyTo)

    @Throws(IceException::class) override suspend fun sendTextTo(conversation: ConversationId, body: String, replyTo: Long?) = this.sendTextTo(this, conversation, body, replyTo)

    @Throws(IceException::class) override suspend fun setBlocked(peer: ByteArray, blocked: Boolean) = this.setBlocked(this, peer, blocked)

    @Throws(IceException::class) override suspend fun setChatState(conversation: ConversationId, state: ChatState) = this.setChatState(this, conversation, state)

    /**
     * untilMs is a ULong and reaches the callee as given, and setMuted takes the same type for a
     * peer.
     */
    @Throws(IceException::class) override suspend fun setConversationMuted(conversation: ConversationId, untilMs: ULong) = this.setConversationMuted(this, conversation, untilMs)

    @Throws(IceException::class) override suspend fun setConversationTyping(conversation: ConversationId, started: Boolean) = this.setConversationTyping(this, conversation, started)

    @Throws(IceException::class) override suspend fun setExpireTimer(peer: ByteArray, seconds: UInt) = this.setExpireTimer(this, peer, seconds)

    @Throws(IceException::class) override suspend fun setGroupAdmin(groupId: ByteArray, account: ByteArray, admin: Boolean) = this.setGroupAdmin(this, groupId, account, admin)

    @Throws(IceException::class) override suspend fun setGroupExpireTimer(groupId: ByteArray, seconds: UInt) = this.setGroupExpireTimer(this, groupId, seconds)

    @Throws(IceException::class) override suspend fun setGroupInviteLink(groupId: ByteArray, on: Boolean) = this.setGroupInviteLink(this, groupId, on)

    @Throws(IceException::class) override suspend fun setGroupPhoto(groupId: ByteArray, photoPath: String) = this.setGroupPhoto(this, groupId, photoPath)

    @Throws(IceException::class) override suspend fun setGroupSettings(groupId: ByteArray, settings: GroupSettings) = this.setGroupSettings(this, groupId, settings)

    @Throws(IceException::class) override suspend fun setMuted(peer: ByteArray, untilMs: ULong) = this.setMuted(this, peer, untilMs)

    @Throws(IceException::class) override suspend fun setPrivacy(readReceipts: Boolean, typingIndicators: Boolean) = this.setPrivacy(this, readReceipts, typingIndicators)

    @Throws(IceException::class) override suspend fun setProfile(name: String, avatarPath: String, removeAvatar: Boolean) = this.setProfile(this, name, avatarPath, removeAvatar)

    @Throws(IceException::class) override suspend fun setPushToken(kind: String, token: String) = this.setPushToken(this, kind, token)

    @Throws(IceException::class) override suspend fun setRecoveryPin(pin: String) = this.setRecoveryPin(this, pin)

    @Throws(IceException::class) override suspend fun setSyncedSettings(settings: SyncedSettings) = this.setSyncedSettings(this, settings)

    @Throws(IceException::class) override suspend fun setTyping(peer: ByteArray, started: Boolean) = this.setTyping(this, peer, started)

    @Throws(IceException::class) override suspend fun setVerified(peer: ByteArray, verified: Boolean) = this.setVerified(this, peer, verified)

    @Throws(IceException::class) override suspend fun signupConfig() = this.signupConfig(this)

    @Throws(IceException::class) override suspend fun syncGroups() = this.syncGroups(this)

    /**
     * timeoutMs is an unsigned UInt passed straight through. No local timer is started, so any
     * waiting happens inside the forwarded call.
     */
    @Throws(IceException::class) override suspend fun syncNow(timeoutMs: UInt) = this.syncNow(this, timeoutMs)

    @Throws(IceException::class) override suspend fun syncedSettings() = this.syncedSettings(this)

    @Throws(IceException::class) override suspend fun turnCredentials() = this.turnCredentials(this)

    /**
     * unlinkThisDevice takes no arguments and forwards only this client. It does not call destroy,
     * so the handle stays allocated until destroy or close is called.
     */
    @Throws(IceException::class) override suspend fun unlinkThisDevice() = this.unlinkThisDevice(this)

}

// Throws the given throwable unchanged.
private fun <T : Throwable> rethrow(thrown: Throwable): Nothing = throw thrown
