/*
 * Binds the "ice_ffi" native library to the external functions below through JNA direct mapping,
 * then checks that the loaded library matches these bindings before any other code uses it. The
 * object's init block runs once, on first access, in a fixed order: register the library, check
 * the contract version, then check the API checksums. Every function here takes no arguments and
 * returns an Int. Apart from the contract version query, each one reports a checksum for one
 * exported function, method or constructor, and this object is passed to the check helpers so they
 * can call them.
 */
package org.taltanex.chat.core

import com.sun.jna.Native

/**
 * As a Kotlin object, it is set up by JVM class initialization, which runs the init block at most
 * once and is thread-safe. Any code that touches the object, including ensureInitialized, waits
 * for that setup to finish.
 */
internal object IntegrityCheckingUniffiLib {
    /**
     * Registration has to come first, because both checks call the external functions declared
     * here. If any step throws, class initialization fails: the first access throws
     * ExceptionInInitializerError, and later accesses throw NoClassDefFoundError, so the object
     * cannot be retried in the same class loader.
     */
    init {
        // JNA binds each external fun in this class to the native symbol with the same name. If
        // the library cannot be loaded or a declared symbol is missing, registration fails with
        // UnsatisfiedLinkError, so every name below must exist in the library.
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName("ice_ffi"))
        // Runs before the checksum check, so a library built for a different contract is rejected
        // before its checksums are read.
        uniffiCheckContractApiVersion(this)
        // Passing this lets the helper call each checksum function below. Adding, renaming or
        // removing a function here means the library's exports must change to match.
        uniffiCheckApiChecksums(this)
    }

    // Accessing the object runs the registration and checks above.
    internal fun ensureInitialized() {
    }

    /**
     * The checksum functions for top-level functions are listed first. Each one is bound by name,
     * so their order here has no effect on binding.
     */
    external fun uniffi_ice_ffi_checksum_func_call_verification_code(
    ): Int
    external fun uniffi_ice_ffi_checksum_func_decode_call_message(
    ): Int
    external fun uniffi_ice_ffi_checksum_func_encode_call_answer(
    ): Int
    external fun uniffi_ice_ffi_checksum_func_encode_call_busy(
    ): Int
    external fun uniffi_ice_ffi_checksum_func_encode_call_hangup(
    ): Int
    external fun uniffi_ice_ffi_checksum_func_encode_call_offer(
    ): Int
    external fun uniffi_ice_ffi_checksum_func_encode_call_renegotiate(
    ): Int
    external fun uniffi_ice_ffi_checksum_func_encode_ice_candidates(
    ): Int
    external fun uniffi_ice_ffi_checksum_func_format_voice_duration(
    ): Int
    external fun uniffi_ice_ffi_checksum_func_is_group_link(
    ): Int
    external fun uniffi_ice_ffi_checksum_func_is_valid_sticker_id(
    ): Int
    external fun uniffi_ice_ffi_checksum_func_normalize_username(
    ): Int
    external fun uniffi_ice_ffi_checksum_func_reaction_emoji(
    ): Int
    /**
     * This is the only checksum for the eventlistener interface, and it covers its single method,
     * on_event.
     */
    external fun uniffi_ice_ffi_checksum_method_eventlistener_on_event(
    ): Int
    /**
     * The iceclient method checksums run from here down to username. Each method has its own
     * checksum, so a change to one signature does not affect the others.
     */
    external fun uniffi_ice_ffi_checksum_method_iceclient_accept(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_accept_identity_change(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_account(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_add_group_members(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_answer_join_request(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_begin_link(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_blocked_contacts(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_call_history(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_call_log(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_cancel_history(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_chat_list(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_check_verification_qr(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_close_view_once(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_confirm_username(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_connection_state(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_contact(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_conversation_messages(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_conversations(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_create_account(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_create_group(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_delete_account(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_delete_call_history(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_delete_chat(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_delete_for_everyone(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_delete_for_me(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_delete_push_token(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_device_allowance(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_devices(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_download_attachment(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_edit_group_info(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_edit_message(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_estimate_history(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_forward_message(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_forward_message_to(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_group(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_group_invite_link(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_group_join_requests(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_group_receipts(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_groups(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_join_request_status(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_leave_group(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_license(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_link_device(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_link_device_with(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_lookup_username(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_mark_conversation_read(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_mark_read(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_mark_voice_played(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_messages(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_my_profile(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_open_view_once(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_preview_group_link(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_privacy(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_profiles(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_react(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_readd_group_member(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_reconnect(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_reconnect_if_dead(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_record_call(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_recover_account(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_redeem_license(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_remove_device(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_remove_group_members(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_rename_this_device(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_repair_group(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_request_history(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_request_to_join_group(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_reset_group_invite_link(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_respond_group_request(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_retry_pending_members(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_safety_number(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_send_call(
    ): Int
    /**
     * Functions such as send_files and send_files_to are separate exports, so each has its own
     * checksum and either can change without the other.
     */
    external fun uniffi_ice_ffi_checksum_method_iceclient_send_files(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_send_files_to(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_send_history(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_send_sticker(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_send_sticker_to(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_send_text(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_send_text_to(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_set_blocked(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_set_chat_state(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_set_conversation_muted(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_set_conversation_typing(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_set_expire_timer(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_set_group_admin(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_set_group_expire_timer(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_set_group_invite_link(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_set_group_photo(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_set_group_settings(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_set_muted(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_set_privacy(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_set_profile(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_set_push_token(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_set_recovery_pin(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_set_synced_settings(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_set_typing(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_set_verified(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_signup_config(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_start(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_stop(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_sync_groups(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_sync_now(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_synced_settings(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_turn_credentials(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_unlink_this_device(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_iceclient_username(
    ): Int
    /**
     * The linkrequest interface has two method checksums, complete and qr.
     */
    external fun uniffi_ice_ffi_checksum_method_linkrequest_complete(
    ): Int
    external fun uniffi_ice_ffi_checksum_method_linkrequest_qr(
    ): Int
    /**
     * The iceclient constructor has a checksum of its own, apart from its methods.
     */
    external fun uniffi_ice_ffi_checksum_constructor_iceclient_new(
    ): Int
    /**
     * Unlike the functions above, this one reports the library's contract version rather than a
     * checksum. It is bound in the same way, so the version check can call it.
     */
    external fun ffi_ice_ffi_uniffi_contract_version(
    ): Int
    
}
