package org.taltanex.chat.core

/** The username in its canonical form, or null if it breaks the username rules. */
fun `normalizeUsername`(`username`: kotlin.String): kotlin.String? {
    return FfiConverterOptionalString.lift(
        uniffiRustCall() { _status ->
            UniffiLib.uniffi_ice_ffi_fn_func_normalize_username(FfiConverterString.lower(`username`), _status)
        }
    )
}

/** Whether the text is a group invite link. */
fun `isGroupLink`(`text`: kotlin.String): kotlin.Boolean {
    return FfiConverterBoolean.lift(
        uniffiRustCall() { _status ->
            UniffiLib.uniffi_ice_ffi_fn_func_is_group_link(FfiConverterString.lower(`text`), _status)
        }
    )
}

/** A voice message length for display, such as "0:42". */
fun `formatVoiceDuration`(`durationMs`: kotlin.UInt): kotlin.String {
    return FfiConverterString.lift(
        uniffiRustCall() { _status ->
            UniffiLib.uniffi_ice_ffi_fn_func_format_voice_duration(FfiConverterUInt.lower(`durationMs`), _status)
        }
    )
}

/** The call signal carried by a call message, or null if it is not one. */
fun `decodeCallMessage`(`message`: kotlin.ByteArray): CallSignal? {
    return FfiConverterOptionalTypeCallSignal.lift(
        uniffiRustCall() { _status ->
            UniffiLib.uniffi_ice_ffi_fn_func_decode_call_message(FfiConverterByteArray.lower(`message`), _status)
        }
    )
}

fun `encodeCallOffer`(`callId`: kotlin.ULong, `video`: kotlin.Boolean, `sdp`: kotlin.String): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
        uniffiRustCall() { _status ->
            UniffiLib.uniffi_ice_ffi_fn_func_encode_call_offer(FfiConverterULong.lower(`callId`), FfiConverterBoolean.lower(`video`), FfiConverterString.lower(`sdp`), _status)
        }
    )
}

fun `encodeCallAnswer`(`callId`: kotlin.ULong, `sdp`: kotlin.String): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
        uniffiRustCall() { _status ->
            UniffiLib.uniffi_ice_ffi_fn_func_encode_call_answer(FfiConverterULong.lower(`callId`), FfiConverterString.lower(`sdp`), _status)
        }
    )
}

fun `encodeCallBusy`(`callId`: kotlin.ULong): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
        uniffiRustCall() { _status ->
            UniffiLib.uniffi_ice_ffi_fn_func_encode_call_busy(FfiConverterULong.lower(`callId`), _status)
        }
    )
}

fun `encodeCallHangup`(`callId`: kotlin.ULong, `reason`: HangupReason): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
        uniffiRustCall() { _status ->
            UniffiLib.uniffi_ice_ffi_fn_func_encode_call_hangup(FfiConverterULong.lower(`callId`), FfiConverterTypeHangupReason.lower(`reason`), _status)
        }
    )
}

fun `encodeCallRenegotiate`(`callId`: kotlin.ULong, `answer`: kotlin.Boolean, `video`: kotlin.Boolean, `sdp`: kotlin.String): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
        uniffiRustCall() { _status ->
            UniffiLib.uniffi_ice_ffi_fn_func_encode_call_renegotiate(FfiConverterULong.lower(`callId`), FfiConverterBoolean.lower(`answer`), FfiConverterBoolean.lower(`video`), FfiConverterString.lower(`sdp`), _status)
        }
    )
}

fun `encodeIceCandidates`(`callId`: kotlin.ULong, `candidates`: List<kotlin.String>): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
        uniffiRustCall() { _status ->
            UniffiLib.uniffi_ice_ffi_fn_func_encode_ice_candidates(FfiConverterULong.lower(`callId`), FfiConverterSequenceString.lower(`candidates`), _status)
        }
    )
}

/** The short code both sides of a call compare, from the local and remote descriptions. */
fun `callVerificationCode`(`local`: kotlin.String, `remote`: kotlin.String): List<kotlin.String> {
    return FfiConverterSequenceString.lift(
        uniffiRustCall() { _status ->
            UniffiLib.uniffi_ice_ffi_fn_func_call_verification_code(FfiConverterString.lower(`local`), FfiConverterString.lower(`remote`), _status)
        }
    )
}

/** The quick-reaction emoji offered over a message. */
fun `reactionEmoji`(): List<kotlin.String> {
    return FfiConverterSequenceString.lift(
        uniffiRustCall() { _status ->
            UniffiLib.uniffi_ice_ffi_fn_func_reaction_emoji(_status)
        }
    )
}
