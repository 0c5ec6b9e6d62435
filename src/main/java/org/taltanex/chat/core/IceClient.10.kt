package org.taltanex.chat.core

import java.util.concurrent.atomic.AtomicLong

/**
 * Kotlin-side handle to one client object that lives in the native library. Every method here
 * works the same way. It lowers the arguments through the FfiConverter types, starts a native
 * future with the handle, and then polls, completes and frees that future. The poll, complete and
 * free functions must share one suffix that matches the result kind: void for methods returning
 * Unit, and rust_buffer for lists, optionals and records. Mixing them would hand the result to a
 * function built for a different kind. Native failures reach the caller as IceException through
 * IceException.ErrorHandler. A missing group or invite link is not an error: the optional
 * converters lift it to null. Because the methods are suspend, callers must be in a coroutine.
 * Swapping any lift lambda for a converter of another type changes what the caller gets back, even
 * though the native call stays the same.
 */
open class IceClient: Disposable, AutoCloseable, IceClientInterface
{

    // An AtomicLong, so coroutines on different threads can update it at the same time without a
    // lock. The val reference is never reassigned; only its value changes.
    private val callCounter: AtomicLong
    // Nullable, so every use has to allow for no cleanable being present. It is a val and is never
    // replaced after construction.
    private val cleanable: UniffiCleaner.Cleanable?

    /**
     * {@inheritDoc}
     */
    @Throws(IceException::class) @Suppress("RedundantSuspendModifier") override suspend fun `editGroupInfo`(`groupId`: ByteArray, `title`: kotlin.String?, `description`: kotlin.String?)
        = 
        uniffiRustCallAsync(
            // The handle is only held while the future is created; awaiting runs outside the call counter.
            callWithHandle { uniffiHandle ->
                UniffiLib.INSTANCE.uniffi_ice_ffi_fn_method_iceclient_edit_group_info(
                    uniffiHandle,
                    FfiConverterByteArray.lower(`groupId`),FfiConverterOptionalString.lower(`title`),FfiConverterOptionalString.lower(`description`))
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
            { future, continuation ->  UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_free_void(future) },
            // lift function
            { Unit },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )
        
    

    
    /**
     * {@inheritDoc}
     */
    @Throws(IceException::class) @Suppress("RedundantSuspendModifier") override suspend fun `forwardMessageTo`(`messageId`: kotlin.Long, `to`: List<ConversationId>): List<Message> =
        uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.INSTANCE.uniffi_ice_ffi_fn_method_iceclient_forward_message_to(
                    uniffiHandle,
                    FfiConverterLong.lower(`messageId`),FfiConverterSequenceTypeConversationId.lower(`to`))
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation ->  UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterSequenceTypeMessage.lift(it) },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )
        
    

    
    /**
     * {@inheritDoc}
     */
    @Throws(IceException::class) @Suppress("RedundantSuspendModifier") override suspend fun `group`(`groupId`: ByteArray): GroupInfo? =
        uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.INSTANCE.uniffi_ice_ffi_fn_method_iceclient_group(
                    uniffiHandle,
                    FfiConverterByteArray.lower(`groupId`))
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation ->  UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterOptionalTypeGroupInfo.lift(it) },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )
        
    

    
    /**
     * {@inheritDoc}
     */
    @Throws(IceException::class) @Suppress("RedundantSuspendModifier") override suspend fun `groupInviteLink`(`groupId`: ByteArray): GroupInviteLink? =
        uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.INSTANCE.uniffi_ice_ffi_fn_method_iceclient_group_invite_link(
                    uniffiHandle,
                    FfiConverterByteArray.lower(`groupId`))
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation ->  UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterOptionalTypeGroupInviteLink.lift(it) },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )
        
    

    
    /**
     * {@inheritDoc}
     */
    @Throws(IceException::class) @Suppress("RedundantSuspendModifier") override suspend fun `groupJoinRequests`(`groupId`: ByteArray): List<JoinRequest> =
        uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.INSTANCE.uniffi_ice_ffi_fn_method_iceclient_group_join_requests(
                    uniffiHandle,
                    FfiConverterByteArray.lower(`groupId`))
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation ->  UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterSequenceTypeJoinRequest.lift(it) },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )
        
    

    
    /**
     * {@inheritDoc}
     */
    @Throws(IceException::class) @Suppress("RedundantSuspendModifier") override suspend fun `groupReceipts`(`messageId`: kotlin.Long): GroupReceipts =
        uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.INSTANCE.uniffi_ice_ffi_fn_method_iceclient_group_receipts(
                    uniffiHandle,
                    FfiConverterLong.lower(`messageId`))
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation ->  UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeGroupReceipts.lift(it) },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )
        
    

    
    /**
     * {@inheritDoc}
     */
    @Throws(IceException::class) @Suppress("RedundantSuspendModifier") override suspend fun `groups`(): List<GroupInfo> =
        uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.INSTANCE.uniffi_ice_ffi_fn_method_iceclient_groups(
                    uniffiHandle,
                    )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation ->  UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterSequenceTypeGroupInfo.lift(it) },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )
        
    

    
    /**
     * {@inheritDoc}
     */
    @Throws(IceException::class) @Suppress("RedundantSuspendModifier") override suspend fun `joinRequestStatus`(`url`: kotlin.String): JoinRequestStatus =
        uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.INSTANCE.uniffi_ice_ffi_fn_method_iceclient_join_request_status(
                    uniffiHandle,
                    FfiConverterString.lower(`url`))
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation ->  UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeJoinRequestStatus.lift(it) },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )
        
    

    

}
