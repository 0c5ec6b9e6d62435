/*
 * Binds Kotlin to the native ice_ffi library through JNA direct mapping, so each external function
 * in UniffiLib calls the native symbol with the same name. The first touch of the object runs a
 * fixed sequence: integrity checks, symbol registration, then installation of the EventListener
 * callback table. The declarations fall into groups by shape. Calls that take a
 * UniffiRustCallStatus run synchronously and report errors through it. Methods that lack one and
 * return Long hand back a future handle, which the ffi_ice_ffi_rust_future_* functions poll,
 * complete and free, while the rustbuffer functions manage the native buffers that carry
 * serialized arguments and results.
 */
package org.taltanex.chat.core

import com.sun.jna.Native

// A JNA Library to expose the extern-C FFI definitions.
// This is an implementation detail which will be called internally by the public API.
internal object UniffiLib {
    // The Cleaner for the whole library
    internal val CLEANER: UniffiCleaner by lazy {
        // The delegate uses the default synchronized lazy mode, so threads that read it for the
        // first time at once still get a single cleaner. Reading it from outside initializes the
        // object first, so the native library is registered before any cleaner exists.
        UniffiCleaner.create()
    }

    /**
     * Runs once, under the JVM's class-initialization lock. Threads that touch UniffiLib at the
     * same moment wait until the whole block finishes, so none of them sees a half-registered
     * library.
     */
    init {
        // Direct mapping binds every external fun in this object to the native symbol of the same
        // name. It must run before the callback registration below, because an external called
        // before registration has no binding. A failure here throws out of the init block, and the
        // JVM then rejects every later use of the object with NoClassDefFoundError instead of
        // retrying.
        // The contract and checksum checks run first, so a mismatched library fails here.
        IntegrityCheckingUniffiLib.ensureInitialized()
        // The component name goes to findLibraryName, and its result is the library name JNA
        // loads. If JNA cannot find or bind that library, registration throws and the object
        // becomes unusable in the way described above.
        Native.register(UniffiLib::class.java, findLibraryName(componentName = "ice_ffi"))
        // Receives this object after its externals are bound. Among those externals, the one that
        // accepts an EventListener vtable is uniffi_ice_ffi_fn_init_callback_vtable_eventlistener.
        uniffiCallbackInterfaceEventListener.register(this)
    }

    // Touching the object runs the init block, which loads the native library.
    internal fun ensureInitialized() {
    }

    /**
     * Returns a second handle for the same native event listener. Each handle, whether it comes
     * from a clone or a constructor, is later released on its own through the matching free call.
     */
    external fun uniffi_ice_ffi_fn_clone_eventlistener(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    external fun uniffi_ice_ffi_fn_clone_iceclient(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    external fun uniffi_ice_ffi_fn_clone_linkrequest(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    /**
     * Releases one handle, and that handle must not be passed to any other function after this
     * call. Other handles cloned from the same object are released separately.
     */
    external fun uniffi_ice_ffi_fn_free_eventlistener(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    external fun uniffi_ice_ffi_fn_free_iceclient(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    external fun uniffi_ice_ffi_fn_free_linkrequest(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Synchronous constructor: the config arrives as a serialized buffer and the result is a new
     * client handle. That handle is usable only when the status reports success.
     */
    external fun uniffi_ice_ffi_fn_constructor_iceclient_new(`config`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    /**
     * Like every function here that takes uniffi_out_err, this one fills the status struct on
     * return, and the status must be checked before the returned buffer is read. Both inputs are
     * serialized buffers.
     */
    external fun uniffi_ice_ffi_fn_func_call_verification_code(`local`: RustBuffer.ByValue,`remote`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_ice_ffi_fn_func_decode_call_message(`message`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * The encode_call_* functions are all synchronous and return their encoded result in a buffer.
     * Each identifies the call by a plain Long callId.
     */
    external fun uniffi_ice_ffi_fn_func_encode_call_answer(`callId`: Long,`sdp`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_ice_ffi_fn_func_encode_call_busy(`callId`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_ice_ffi_fn_func_encode_call_hangup(`callId`: Long,`reason`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Boolean flags such as video cross the boundary as a Byte, 0 for false and 1 for true. They
     * are not passed as JVM booleans.
     */
    external fun uniffi_ice_ffi_fn_func_encode_call_offer(`callId`: Long,`video`: Byte,`sdp`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_ice_ffi_fn_func_encode_call_renegotiate(`callId`: Long,`answer`: Byte,`video`: Byte,`sdp`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_ice_ffi_fn_func_encode_ice_candidates(`callId`: Long,`candidates`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * durationMs is an Int, so the largest duration that fits is 2,147,483,647 ms, a little under
     * 25 days.
     */
    external fun uniffi_ice_ffi_fn_func_format_voice_duration(`durationMs`: Int,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * The Boolean answer comes back as a Byte. Treat any nonzero value as true rather than
     * comparing it with 1.
     */
    external fun uniffi_ice_ffi_fn_func_is_group_link(`text`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    external fun uniffi_ice_ffi_fn_func_is_valid_sticker_id(`id`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    external fun uniffi_ice_ffi_fn_func_normalize_username(`username`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Takes no input besides the status, and its whole result is the serialized buffer it returns.
     */
    external fun uniffi_ice_ffi_fn_func_reaction_emoji(
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Hands the native side a table of EventListener callbacks. It takes no status argument, so it
     * reports nothing back to Kotlin.
     */
    external fun uniffi_ice_ffi_fn_init_callback_vtable_eventlistener(`vtable`: UniffiVTableCallbackInterfaceEventListener,
    ): Unit
    /**
     * Invokes a native event listener's on_event, with the event serialized into a buffer. ptr is
     * that listener's handle.
     */
    external fun uniffi_ice_ffi_fn_method_eventlistener_on_event(`ptr`: Long,`event`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Async: with no status parameter and a Long result, the returned value is a future handle. It
     * is driven by ffi_ice_ffi_rust_future_poll_*, read with the complete_* function that matches
     * the result type, and then released with free_*.
     */
    external fun uniffi_ice_ffi_fn_method_iceclient_accept(`ptr`: Long,`peer`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_accept_identity_change(`ptr`: Long,`peer`: RustBuffer.ByValue,
    ): Long
    /**
     * Synchronous accessor on the client, unlike the async methods around it. ptr is the client
     * handle.
     */
    external fun uniffi_ice_ffi_fn_method_iceclient_account(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_ice_ffi_fn_method_iceclient_add_group_members(`ptr`: Long,`groupId`: RustBuffer.ByValue,`accounts`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_answer_join_request(`ptr`: Long,`groupId`: RustBuffer.ByValue,`account`: RustBuffer.ByValue,`approve`: Byte,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_begin_link(`ptr`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_blocked_contacts(`ptr`: Long,
    ): Long
    /**
     * call_history is synchronous and returns its list directly. messages and
     * conversation_messages take the same kind of limit but run as futures.
     */
    external fun uniffi_ice_ffi_fn_method_iceclient_call_history(`ptr`: Long,`limit`: Int,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_ice_ffi_fn_method_iceclient_call_log(`ptr`: Long,`peer`: RustBuffer.ByValue,`limit`: Int,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_ice_ffi_fn_method_iceclient_cancel_history(`ptr`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_chat_list(`ptr`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_check_verification_qr(`ptr`: Long,`peer`: RustBuffer.ByValue,`scanned`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_close_view_once(`ptr`: Long,`messageId`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_confirm_username(`ptr`: Long,`username`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_connection_state(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_ice_ffi_fn_method_iceclient_contact(`ptr`: Long,`peer`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_conversation_messages(`ptr`: Long,`conversation`: RustBuffer.ByValue,`limit`: Int,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_conversations(`ptr`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_create_account(`ptr`: Long,`username`: RustBuffer.ByValue,`licenseKey`: RustBuffer.ByValue,`platform`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_create_group(`ptr`: Long,`group`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_delete_account(`ptr`: Long,
    ): Long
    /**
     * Synchronous with no return value, so a failure shows only in the status struct.
     */
    external fun uniffi_ice_ffi_fn_method_iceclient_delete_call_history(`ptr`: Long,`id`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    external fun uniffi_ice_ffi_fn_method_iceclient_delete_chat(`ptr`: Long,`peer`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_delete_for_everyone(`ptr`: Long,`messageId`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_delete_for_me(`ptr`: Long,`messageId`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_delete_push_token(`ptr`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_device_allowance(`ptr`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_devices(`ptr`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_download_attachment(`ptr`: Long,`attachmentId`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_edit_group_info(`ptr`: Long,`groupId`: RustBuffer.ByValue,`title`: RustBuffer.ByValue,`description`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_edit_message(`ptr`: Long,`messageId`: Long,`body`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_estimate_history(`ptr`: Long,`options`: RustBuffer.ByValue,
    ): Long
    /**
     * forward_message takes a buffer of peers, while forward_message_to takes a single to buffer.
     * Both name the message by its Long id.
     */
    external fun uniffi_ice_ffi_fn_method_iceclient_forward_message(`ptr`: Long,`messageId`: Long,`peers`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_forward_message_to(`ptr`: Long,`messageId`: Long,`to`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_group(`ptr`: Long,`groupId`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_group_invite_link(`ptr`: Long,`groupId`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_group_join_requests(`ptr`: Long,`groupId`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_group_receipts(`ptr`: Long,`messageId`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_groups(`ptr`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_join_request_status(`ptr`: Long,`url`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_leave_group(`ptr`: Long,`groupId`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_license(`ptr`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_link_device(`ptr`: Long,`qr`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_link_device_with(`ptr`: Long,`qr`: RustBuffer.ByValue,`history`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_lookup_username(`ptr`: Long,`username`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_mark_conversation_read(`ptr`: Long,`conversation`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_mark_read(`ptr`: Long,`peer`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_mark_voice_played(`ptr`: Long,`attachmentId`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_messages(`ptr`: Long,`peer`: RustBuffer.ByValue,`limit`: Int,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_my_profile(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_ice_ffi_fn_method_iceclient_open_view_once(`ptr`: Long,`messageId`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_preview_group_link(`ptr`: Long,`url`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_privacy(`ptr`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_profiles(`ptr`: Long,`accounts`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_react(`ptr`: Long,`messageId`: Long,`emoji`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_readd_group_member(`ptr`: Long,`groupId`: RustBuffer.ByValue,`account`: RustBuffer.ByValue,
    ): Long
    /**
     * reconnect and reconnect_if_dead run synchronously and return nothing, so callers see a
     * failure only in the status.
     */
    external fun uniffi_ice_ffi_fn_method_iceclient_reconnect(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    external fun uniffi_ice_ffi_fn_method_iceclient_reconnect_if_dead(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * This call has a status parameter, so the Long it returns is a plain value and not a future
     * handle, even though async methods also return Long.
     */
    external fun uniffi_ice_ffi_fn_method_iceclient_record_call(`ptr`: Long,`entry`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_recover_account(`ptr`: Long,`username`: RustBuffer.ByValue,`recoveryWords`: RustBuffer.ByValue,`pin`: RustBuffer.ByValue,`platform`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_redeem_license(`ptr`: Long,`licenseKey`: RustBuffer.ByValue,
    ): Long
    /**
     * deviceNo crosses as a Short, and send_history uses the same type for its device number.
     */
    external fun uniffi_ice_ffi_fn_method_iceclient_remove_device(`ptr`: Long,`deviceNo`: Short,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_remove_group_members(`ptr`: Long,`groupId`: RustBuffer.ByValue,`accounts`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_rename_this_device(`ptr`: Long,`name`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_repair_group(`ptr`: Long,`groupId`: RustBuffer.ByValue,`drop`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_request_history(`ptr`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_request_to_join_group(`ptr`: Long,`url`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_reset_group_invite_link(`ptr`: Long,`groupId`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_respond_group_request(`ptr`: Long,`groupId`: RustBuffer.ByValue,`action`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_retry_pending_members(`ptr`: Long,`groupId`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_safety_number(`ptr`: Long,`peer`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_send_call(`ptr`: Long,`peer`: RustBuffer.ByValue,`message`: RustBuffer.ByValue,
    ): Long
    /**
     * viewOnce is a Byte flag. Optional inputs such as replyTo still travel as a serialized
     * buffer, so absence is encoded inside the buffer and not as a null pointer.
     */
    external fun uniffi_ice_ffi_fn_method_iceclient_send_files(`ptr`: Long,`peer`: RustBuffer.ByValue,`files`: RustBuffer.ByValue,`caption`: RustBuffer.ByValue,`replyTo`: RustBuffer.ByValue,`viewOnce`: Byte,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_send_files_to(`ptr`: Long,`conversation`: RustBuffer.ByValue,`files`: RustBuffer.ByValue,`caption`: RustBuffer.ByValue,`replyTo`: RustBuffer.ByValue,`viewOnce`: Byte,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_send_history(`ptr`: Long,`deviceNo`: Short,`options`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_send_sticker(`ptr`: Long,`peer`: RustBuffer.ByValue,`packId`: RustBuffer.ByValue,`stickerId`: RustBuffer.ByValue,`emoji`: RustBuffer.ByValue,`replyTo`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_send_sticker_to(`ptr`: Long,`conversation`: RustBuffer.ByValue,`packId`: RustBuffer.ByValue,`stickerId`: RustBuffer.ByValue,`emoji`: RustBuffer.ByValue,`replyTo`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_send_text(`ptr`: Long,`peer`: RustBuffer.ByValue,`body`: RustBuffer.ByValue,`replyTo`: RustBuffer.ByValue,
    ): Long
    /**
     * The _to variants address a conversation buffer in place of a peer buffer. Their other
     * parameters match the peer versions.
     */
    external fun uniffi_ice_ffi_fn_method_iceclient_send_text_to(`ptr`: Long,`conversation`: RustBuffer.ByValue,`body`: RustBuffer.ByValue,`replyTo`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_set_blocked(`ptr`: Long,`peer`: RustBuffer.ByValue,`blocked`: Byte,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_set_chat_state(`ptr`: Long,`conversation`: RustBuffer.ByValue,`state`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_set_conversation_muted(`ptr`: Long,`conversation`: RustBuffer.ByValue,`untilMs`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_set_conversation_typing(`ptr`: Long,`conversation`: RustBuffer.ByValue,`started`: Byte,
    ): Long
    /**
     * The expiry timer is an Int count of seconds, while the mute functions take a Long untilMs.
     */
    external fun uniffi_ice_ffi_fn_method_iceclient_set_expire_timer(`ptr`: Long,`peer`: RustBuffer.ByValue,`seconds`: Int,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_set_group_admin(`ptr`: Long,`groupId`: RustBuffer.ByValue,`account`: RustBuffer.ByValue,`admin`: Byte,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_set_group_expire_timer(`ptr`: Long,`groupId`: RustBuffer.ByValue,`seconds`: Int,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_set_group_invite_link(`ptr`: Long,`groupId`: RustBuffer.ByValue,`on`: Byte,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_set_group_photo(`ptr`: Long,`groupId`: RustBuffer.ByValue,`photoPath`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_set_group_settings(`ptr`: Long,`groupId`: RustBuffer.ByValue,`settings`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_set_muted(`ptr`: Long,`peer`: RustBuffer.ByValue,`untilMs`: Long,
    ): Long
    /**
     * Both privacy flags are separate Byte values, each 0 or 1, and they are sent together in one
     * call.
     */
    external fun uniffi_ice_ffi_fn_method_iceclient_set_privacy(`ptr`: Long,`readReceipts`: Byte,`typingIndicators`: Byte,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_set_profile(`ptr`: Long,`name`: RustBuffer.ByValue,`avatarPath`: RustBuffer.ByValue,`removeAvatar`: Byte,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_set_push_token(`ptr`: Long,`kind`: RustBuffer.ByValue,`token`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_set_recovery_pin(`ptr`: Long,`pin`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_set_synced_settings(`ptr`: Long,`settings`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_set_typing(`ptr`: Long,`peer`: RustBuffer.ByValue,`started`: Byte,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_set_verified(`ptr`: Long,`peer`: RustBuffer.ByValue,`verified`: Byte,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_signup_config(`ptr`: Long,
    ): Long
    /**
     * listener is a Long handle and not an object, so it goes through the same handle scheme as
     * the clone and free functions.
     */
    external fun uniffi_ice_ffi_fn_method_iceclient_start(`ptr`: Long,`listener`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    external fun uniffi_ice_ffi_fn_method_iceclient_stop(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    external fun uniffi_ice_ffi_fn_method_iceclient_sync_groups(`ptr`: Long,
    ): Long
    /**
     * timeoutMs is an Int passed to the native operation. The call itself is async, so this value
     * is separate from how long the caller waits on the returned future.
     */
    external fun uniffi_ice_ffi_fn_method_iceclient_sync_now(`ptr`: Long,`timeoutMs`: Int,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_synced_settings(`ptr`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_turn_credentials(`ptr`: Long,
    ): Long
    external fun uniffi_ice_ffi_fn_method_iceclient_unlink_this_device(`ptr`: Long,
    ): Long
    /**
     * username is read synchronously, as are account, my_profile and connection_state, so these
     * can be called without driving a future.
     */
    external fun uniffi_ice_ffi_fn_method_iceclient_username(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Completing the link request is async, while reading its QR text below is synchronous.
     */
    external fun uniffi_ice_ffi_fn_method_linkrequest_complete(`ptr`: Long,`platform`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_ice_ffi_fn_method_linkrequest_qr(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Allocates a native buffer of size bytes. A buffer returned to Kotlin is released once, with
     * ffi_ice_ffi_rustbuffer_free, after it has been read.
     */
    external fun ffi_ice_ffi_rustbuffer_alloc(`size`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Builds a native buffer from a ForeignBytes view of Kotlin-side bytes, with the status
     * reporting any failure.
     */
    external fun ffi_ice_ffi_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun ffi_ice_ffi_rustbuffer_free(`buf`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Returns a buffer with room for additional more bytes. The returned value replaces the buffer
     * passed in, which is not used again.
     */
    external fun ffi_ice_ffi_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Asks the future to make progress. When it is ready or needs another poll, the native side
     * invokes callback with callbackData, which tells the caller which waiter to resume, and
     * polling repeats until the callback signals readiness.
     */
    external fun ffi_ice_ffi_rust_future_poll_u8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    /**
     * Requests cancellation only; the handle still has to be freed afterwards.
     */
    external fun ffi_ice_ffi_rust_future_cancel_u8(`handle`: Long,
    ): Unit
    /**
     * Releases the future, and after this no poll, complete or cancel call may use the handle.
     */
    external fun ffi_ice_ffi_rust_future_free_u8(`handle`: Long,
    ): Unit
    /**
     * Reads the result once the future is ready and reports errors through the status. For u8 the
     * Byte holds the raw bits, so 200 arrives as -56 and toUByte() recovers it.
     */
    external fun ffi_ice_ffi_rust_future_complete_u8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    external fun ffi_ice_ffi_rust_future_poll_i8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_cancel_i8(`handle`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_free_i8(`handle`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_complete_i8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    external fun ffi_ice_ffi_rust_future_poll_u16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_cancel_u16(`handle`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_free_u16(`handle`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_complete_u16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int
    external fun ffi_ice_ffi_rust_future_poll_i16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_cancel_i16(`handle`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_free_i16(`handle`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_complete_i16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Short
    external fun ffi_ice_ffi_rust_future_poll_u32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_cancel_u32(`handle`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_free_u32(`handle`: Long,
    ): Unit
    /**
     * The u32 result is an Int with the same bits. For example, 4,000,000,000 arrives as
     * -294,967,296, and toUInt() restores it.
     */
    external fun ffi_ice_ffi_rust_future_complete_u32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int
    external fun ffi_ice_ffi_rust_future_poll_i32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_cancel_i32(`handle`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_free_i32(`handle`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_complete_i32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int
    external fun ffi_ice_ffi_rust_future_poll_u64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_cancel_u64(`handle`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_free_u64(`handle`: Long,
    ): Unit
    /**
     * u64 uses a signed Long in the same way, so values above Long.MAX_VALUE come out negative
     * until they are converted with toULong().
     */
    external fun ffi_ice_ffi_rust_future_complete_u64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    external fun ffi_ice_ffi_rust_future_poll_i64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_cancel_i64(`handle`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_free_i64(`handle`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_complete_i64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    external fun ffi_ice_ffi_rust_future_poll_f32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_cancel_f32(`handle`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_free_f32(`handle`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_complete_f32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Float
    external fun ffi_ice_ffi_rust_future_poll_f64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_cancel_f64(`handle`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_free_f64(`handle`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_complete_f64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Double
    /**
     * The rust_buffer variant serves every async method whose result is a serialized value. The
     * buffer returned by complete belongs to the caller and is freed after reading.
     */
    external fun ffi_ice_ffi_rust_future_poll_rust_buffer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_complete_rust_buffer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * The void variant serves async methods that have no result. complete must still be called,
     * because its status carries any error.
     */
    external fun ffi_ice_ffi_rust_future_poll_void(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_cancel_void(`handle`: Long,
    ): Unit
    external fun ffi_ice_ffi_rust_future_free_void(`handle`: Long,
    ): Unit
    /**
     * Returns nothing, so the status it fills is the only way an async operation with no result
     * reports failure.
     */
    external fun ffi_ice_ffi_rust_future_complete_void(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    
}
