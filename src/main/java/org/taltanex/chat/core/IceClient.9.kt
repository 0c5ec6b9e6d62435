package org.taltanex.chat.core

import java.util.concurrent.atomic.AtomicLong

open class IceClient: Disposable, AutoCloseable, IceClientInterface {

    /**
     * Nullable, so any release path must also work when no cleaner was registered for this
     * instance.
     */
    private val cleanable: UniffiCleaner.Cleanable?

    private val callCounter = AtomicLong(1)

    /** Sets the synced settings. */
    @Throws(IceException::class) override suspend fun `setSyncedSettings`(`settings`: SyncedSettings)  =
        uniffiRustCallAsync(
            callWithHandle { handle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_set_synced_settings(
                    handle,
                    FfiConverterTypeSyncedSettings.lower(`settings`),
                )
            },
            { future, callback, continuation ->
                UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation)
            },
            { future, continuation ->
                UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation)
            },
            { future ->
                UniffiLib.ffi_ice_ffi_rust_future_free_void(future)
            },
            // lift function
            { Unit }
            ,

            // Error FFI converter
            IceException.ErrorHandler,

    )

    /** Returns the synced settings. */
    @Throws(IceException::class) override suspend fun `syncedSettings`(): SyncedSettings =
        uniffiRustCallAsync(
            callWithHandle { handle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_synced_settings(
                    handle,
                )
            },
            { future, callback, continuation ->
                UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation)
            },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeSyncedSettings.lift(it) },
            // Error FFI converter
            IceException.ErrorHandler,

        )

    /** Unlinks this device. */
    @Throws(IceException::class) override suspend fun `unlinkThisDevice`()  =
        uniffiRustCallAsync(
            callWithHandle { handle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_unlink_this_device(
                    handle,
                )
            },
            { future, callback, continuation ->
                UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation)
            },
            { future, continuation ->
                UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation)
            },
            { future ->
                UniffiLib.ffi_ice_ffi_rust_future_free_void(future)
            },
            // lift function
            { Unit }
            ,

            // Error FFI converter
            IceException.ErrorHandler,

    )

    /** Adds members to a group, returning any that could not be added. */
    @Throws(IceException::class) override suspend fun `addGroupMembers`(`groupId`: ByteArray, `accounts`: List<ByteArray>): List<NotAddedMember> =
        uniffiRustCallAsync(
            callWithHandle { handle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_add_group_members(
                    handle,
                    FfiConverterByteArray.lower(`groupId`),
                    FfiConverterSequenceByteArray.lower(`accounts`),
                )
            },
            { future, callback, continuation ->
                UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation)
            },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterSequenceTypeNotAddedMember.lift(it) },
            // Error FFI converter
            IceException.ErrorHandler,

        )

    /** Approve or reject a pending join request from `account` for a group. */
    @Throws(IceException::class) override suspend fun `answerJoinRequest`(`groupId`: ByteArray, `account`: ByteArray, `approve`: Boolean): List<NotAddedMember> =
        uniffiRustCallAsync(
            callWithHandle { handle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_answer_join_request(
                    handle,
                    FfiConverterByteArray.lower(`groupId`),
                    FfiConverterByteArray.lower(`account`),
                    FfiConverterBoolean.lower(`approve`),
                )
            },
            { future, callback, continuation ->
                UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation)
            },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterSequenceTypeNotAddedMember.lift(it) },
            // Error FFI converter
            IceException.ErrorHandler,

        )

    /** Returns the list of chats. */
    @Throws(IceException::class) override suspend fun `chatList`(): List<ChatListItem> =
        uniffiRustCallAsync(
            callWithHandle { handle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_chat_list(
                    handle,
                )
            },
            { future, callback, continuation ->
                UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation)
            },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterSequenceTypeChatListItem.lift(it) },
            // Error FFI converter
            IceException.ErrorHandler,

        )

    /** Returns up to `limit` messages of a conversation. */
    @Throws(IceException::class) override suspend fun `conversationMessages`(`conversation`: ConversationId, `limit`: UInt): List<Message> =
        uniffiRustCallAsync(
            callWithHandle { handle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_conversation_messages(
                    handle,
                    FfiConverterTypeConversationId.lower(`conversation`),
                    FfiConverterUInt.lower(`limit`),
                )
            },
            { future, callback, continuation ->
                UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation)
            },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterSequenceTypeMessage.lift(it) },
            // Error FFI converter
            IceException.ErrorHandler,

        )

    /** Creates a group. */
    @Throws(IceException::class) override suspend fun `createGroup`(`group`: NewGroup): GroupCreated =
        uniffiRustCallAsync(
            callWithHandle { handle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_create_group(
                    handle,
                    FfiConverterTypeNewGroup.lower(`group`),
                )
            },
            { future, callback, continuation ->
                UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation)
            },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeGroupCreated.lift(it) },
            // Error FFI converter
            IceException.ErrorHandler,

        )
}
