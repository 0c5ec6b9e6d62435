package org.taltanex.chat.core

import java.util.concurrent.atomic.AtomicLong

// Suspend operations for deleting messages and push tokens, listing devices, downloading
// attachments, editing and forwarding messages, and fetching the license. Each one
// takes a call slot on the handle counter, runs the matching native call, and then
// hands the async result to the shared Rust future helpers.

open class IceClient: Disposable, AutoCloseable, IceClientInterface 
{

    private val cleanable: UniffiCleaner.Cleanable?

    private val callCounter = AtomicLong(1)

    // The message id is passed to the native side as a plain Long, with no range check on this
    // side.
    @Throws(IceException::class) override suspend fun `deleteForEveryone`(`messageId`: kotlin.Long) {
    // The poll, complete and free functions must match the kind of result the native call
    // produces, which is void here. Pairing them with the rust_buffer variants would read the
    // wrong result type. Failures reach the caller as IceException through the error handler.
    return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_delete_for_everyone(
                    handle,
                    FfiConverterLong.lower(`messageId`),
                    
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        IceException.ErrorHandler,
        )
    }
    
    // Same call shape as deleteForEveryone. Only the native method it invokes is different.
    @Throws(IceException::class) override suspend fun `deleteForMe`(`messageId`: kotlin.Long) {
    return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_delete_for_me(
                    handle,
                    FfiConverterLong.lower(`messageId`),
                    
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        IceException.ErrorHandler,
        )
    }
    
    @Throws(IceException::class) override suspend fun `deletePushToken`() {
    return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_delete_push_token(
                    handle,
                    
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        IceException.ErrorHandler,
        )
    }
    
    // The device list comes back as one buffer, so the rust_buffer future functions are needed.
    // The buffer is lifted into a list of Device values.
    @Throws(IceException::class) override suspend fun `devices`(): List<Device> {
    return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_devices(
                    handle,
                    
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeDevice.lift(it) },
        // Error FFI converter
        IceException.ErrorHandler,
        )
    }
    
    // No content is returned here. The void future only signals completion or throws an
    // IceException.
    @Throws(IceException::class) override suspend fun `downloadAttachment`(`attachmentId`: kotlin.Long) {
    return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_download_attachment(
                    handle,
                    FfiConverterLong.lower(`attachmentId`),
                    
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        IceException.ErrorHandler,
        )
    }
    
    // Arguments are lowered in the order the native method takes them: the id first, then the body
    // string.
    @Throws(IceException::class) override suspend fun `editMessage`(`messageId`: kotlin.Long, `body`: kotlin.String) {
    return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_edit_message(
                    handle,
                    FfiConverterLong.lower(`messageId`),FfiConverterString.lower(`body`),
                    
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        IceException.ErrorHandler,
        )
    }
    
    // Peers are passed as raw byte arrays packed into one sequence buffer. The reply is also a
    // buffer, so the rust_buffer poll, complete and free functions are used, and the result is
    // lifted into a list of Message values.
    @Throws(IceException::class) override suspend fun `forwardMessage`(`messageId`: kotlin.Long, `peers`: List<kotlin.ByteArray>): List<Message> {
    return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_forward_message(
                    handle,
                    FfiConverterLong.lower(`messageId`),FfiConverterSequenceByteArray.lower(`peers`),
                    
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeMessage.lift(it) },
        // Error FFI converter
        IceException.ErrorHandler,
        )
    }
    
    // As with devices, the license comes back in a buffer and is lifted with the License
    // converter. Using a different converter would misread the buffer.
    @Throws(IceException::class) override suspend fun `license`(): License {
    return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_license(
                    handle,
                    
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeLicense.lift(it) },
        // Error FFI converter
        IceException.ErrorHandler,
        )
    }
    
    

}
