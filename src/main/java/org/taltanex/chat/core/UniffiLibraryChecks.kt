/*
 * Checks that the native library matches these bindings before they are used, and picks the
 * library's name. findLibraryName turns a component name into a library name, taken from a system
 * property or from a fixed default. The two check functions take the same
 * IntegrityCheckingUniffiLib and call only its version and checksum getters. Each compares every
 * result with a literal held in the bindings. Neither returns a value: it returns normally when
 * every comparison agrees, and throws a RuntimeException at the first disagreement, so a caller
 * learns of a mismatch only through that exception.
 */
package org.taltanex.chat.core

// The library to load: the ice_ffi library, unless the system property
// uniffi.component.<componentName>.libraryOverride names another.
internal fun findLibraryName(componentName: String): String {
    // The property key embeds componentName, so for a component named ice_ffi the key read is
    // uniffi.component.ice_ffi.libraryOverride. componentName affects nothing else here, and the
    // fallback below is the same for every component.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    // Only a missing property, which System.getProperty reports as null, falls through to the
    // default. Any string that is set is used unchanged, with no trimming and no check that it
    // names a loadable library.
    if (libOverride != null) {
        // Example: starting the JVM with -Duniffi.component.ice_ffi.libraryOverride=ice_ffi_debug
        // makes findLibraryName("ice_ffi") return ice_ffi_debug from here.
        return libOverride
    }
    // Without an override the result is always ice_ffi, whatever componentName was passed.
    return "ice_ffi"
}

// The bindings and the library must speak the same contract version.
internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    // Get the bindings contract version from our ComponentInterface
    val bindings_contract_version = 29
    // Get the scaffolding contract version by calling the into the dylib
    val scaffolding_contract_version = lib.ffi_ice_ffi_uniffi_contract_version()
    // Exact equality is required. The bindings value is 29, so a library that reports 28 fails
    // just as one that reports 30 does, and no other version is accepted as compatible.
    if (bindings_contract_version != scaffolding_contract_version) {
        // RuntimeException is unchecked, so it leaves this function without any declaration and
        // reaches the caller as is. The message names neither version number.
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

// Each exported item's checksum must match the one these bindings were generated against.
@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    // The first mismatch throws, so the remaining comparisons are skipped. A library that differs
    // only in the last item still has every earlier getter called first. Each getter runs at most
    // once per call, in the order written.
    if (lib.uniffi_ice_ffi_checksum_func_call_verification_code() != 44154) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Every check has the same shape: call one getter on lib, compare its result with a literal
    // using !=, and throw on any difference. Because the message is identical at every throw, the
    // exception does not say which item disagreed.
    if (lib.uniffi_ice_ffi_checksum_func_decode_call_message() != 51959) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Worked example: if the encode_call_answer getter returns 37938, execution moves on to
    // encode_call_busy. If it returns 37939, the RuntimeException below is thrown and the
    // encode_call_busy getter is never called.
    if (lib.uniffi_ice_ffi_checksum_func_encode_call_answer() != 37938) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_func_encode_call_busy() != 41949) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // A literal is compared only with its own getter's result. Literals have no order or relation
    // to one another, so a small value such as 413 is checked exactly like the larger ones.
    if (lib.uniffi_ice_ffi_checksum_func_encode_call_hangup() != 413) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_func_encode_call_offer() != 28782) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_func_encode_call_renegotiate() != 51359) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_func_encode_ice_candidates() != 1929) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Each getter is called without arguments, and its result is neither stored nor cached. Every
    // run of this function therefore asks the library afresh for each value.
    if (lib.uniffi_ice_ffi_checksum_func_format_voice_duration() != 61951) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_func_is_group_link() != 61317) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_func_is_valid_sticker_id() != 34763) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_func_normalize_username() != 16628) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_func_reaction_emoji() != 65426) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // From here on the getters cover methods rather than free functions. The eventlistener method
    // comes first, then the iceclient methods, then the linkrequest methods, and the constructor
    // comes last.
    if (lib.uniffi_ice_ffi_checksum_method_eventlistener_on_event() != 32950) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // The iceclient checks start here. Each check is independent of the others, so their order
    // matters only for which getters have already run when a mismatch throws.
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_accept() != 32912) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_accept_identity_change() != 6932) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_account() != 26215) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_add_group_members() != 21763) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_answer_join_request() != 23753) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_begin_link() != 35086) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_blocked_contacts() != 51256) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_call_history() != 47071) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_call_log() != 10065) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_cancel_history() != 49001) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_chat_list() != 15323) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_check_verification_qr() != 18132) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_close_view_once() != 44600) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_confirm_username() != 4409) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_connection_state() != 43998) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_contact() != 51716) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_conversation_messages() != 6140) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_conversations() != 40436) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_create_account() != 36936) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_create_group() != 16880) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_delete_account() != 62171) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_delete_call_history() != 43091) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_delete_chat() != 25650) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_delete_for_everyone() != 12349) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_delete_for_me() != 63602) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_delete_push_token() != 60938) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_device_allowance() != 24507) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_devices() != 33747) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Worked example: download_attachment expects 536. A library that reports 535 throws here, so
    // the edit_group_info check and every later one never run, and the exception looks the same as
    // one from any other check.
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_download_attachment() != 536) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_edit_group_info() != 4253) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_edit_message() != 13792) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_estimate_history() != 46333) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_forward_message() != 53741) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Names that extend another name, such as forward_message and forward_message_to, have
    // separate getters and separate literals. Passing one check does not imply the other will
    // pass.
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_forward_message_to() != 4011) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_group() != 7579) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_group_invite_link() != 17462) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_group_join_requests() != 27079) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_group_receipts() != 55673) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_groups() != 5176) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_join_request_status() != 64209) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_leave_group() != 48347) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_license() != 8347) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_link_device() != 34243) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_link_device_with() != 20428) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_lookup_username() != 19619) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_mark_conversation_read() != 42338) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_mark_read() != 36410) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_mark_voice_played() != 2486) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_messages() != 55028) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_my_profile() != 61208) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_open_view_once() != 63644) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_preview_group_link() != 61761) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_privacy() != 26744) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_profiles() != 38506) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_react() != 31991) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_readd_group_member() != 36231) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_reconnect() != 29557) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // reconnect and reconnect_if_dead are likewise checked separately. A library can match on
    // reconnect and still fail here.
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_reconnect_if_dead() != 20424) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_record_call() != 46170) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_recover_account() != 20040) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_redeem_license() != 12376) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_remove_device() != 35403) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_remove_group_members() != 35668) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_rename_this_device() != 61194) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_repair_group() != 20953) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_request_history() != 11426) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_request_to_join_group() != 47868) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_reset_group_invite_link() != 18534) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_respond_group_request() != 9727) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_retry_pending_members() != 26502) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_safety_number() != 21090) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_send_call() != 21211) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_send_files() != 1538) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_send_files_to() != 7666) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_send_history() != 4757) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_send_sticker() != 1142) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_send_sticker_to() != 45606) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_send_text() != 23772) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_send_text_to() != 30600) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_set_blocked() != 40083) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_set_chat_state() != 46497) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_set_conversation_muted() != 28690) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_set_conversation_typing() != 40132) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_set_expire_timer() != 43212) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_set_group_admin() != 34216) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_set_group_expire_timer() != 23248) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_set_group_invite_link() != 27509) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_set_group_photo() != 43111) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_set_group_settings() != 37396) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_set_muted() != 47216) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_set_privacy() != 15911) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_set_profile() != 59598) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_set_push_token() != 20243) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_set_recovery_pin() != 16754) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // set_synced_settings and synced_settings are different items, each with its own getter and
    // literal. Both must match for the function to get past the later check.
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_set_synced_settings() != 2433) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_set_typing() != 63654) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_set_verified() != 48677) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_signup_config() != 25051) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_start() != 48068) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_stop() != 4416) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_sync_groups() != 59276) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_sync_now() != 21724) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_synced_settings() != 62282) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_turn_credentials() != 33534) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_unlink_this_device() != 4287) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_iceclient_username() != 28704) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // The linkrequest method checks follow the iceclient ones, so they run only if every earlier
    // comparison matched.
    if (lib.uniffi_ice_ffi_checksum_method_linkrequest_complete() != 20472) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ice_ffi_checksum_method_linkrequest_qr() != 56404) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // The constructor check is the last one. Getting past it means every comparison in the
    // function agreed, and the function returns normally with no value.
    if (lib.uniffi_ice_ffi_checksum_constructor_iceclient_new() != 65201) {
        // The function keeps no state of its own, so calling it again on the same lib repeats
        // every getter call from the first one.
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}
