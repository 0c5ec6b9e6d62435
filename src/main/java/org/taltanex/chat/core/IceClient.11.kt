package org.taltanex.chat.core

import java.util.concurrent.atomic.AtomicLong

// This file shows part 12 of 14 of the IceClient class. It holds the suspending
// remote calls that guard the call counter while a handle is in use, and
// converts their results back into domain types.
//
// Members used here and declared in other parts:
//   fun uniffiCloneHandle(): Long
public open class IceClient: Disposable, AutoCloseable, IceClientInterface
{
    // Zero means destroyed. Each call that is starting adds one while it uses the handle and
    // removes it in the finally block.
    private val callCounter: AtomicLong
    // Invoked only when the count reaches zero. That can be on the exit of the last in-flight call
    // rather than where destruction began. It may be null, and then nothing is cleaned here.
    private val cleanable: UniffiCleaner.Cleanable?

    @Throws(IceException::class)
    override suspend fun resetGroupInviteLink(`groupId`: kotlin.ByteArray): GroupInviteLink {
        // Hold a call reference so the handle stays alive while the call is started.
        do {
            // The loop retries when another thread changes the count between this read and the
            // compareAndSet. This means the increment is never applied on top of a zero.
            val c = callCounter.get()
            // Once the count is zero no call can raise it again, so a destroyed object's handle is
            // never passed to native code.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Incrementing past this would wrap to a negative count and break the zero check
            // above.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        // The reference is released as soon as the future exists, before it is awaited. So this
        // counter only covers starting the call, not the whole suspended wait.
        val rustFuture = try {
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_reset_group_invite_link(uniffiCloneHandle(), FfiConverterByteArray.lower(`groupId`))
        } finally {
            // If the count was dropped elsewhere while this call held its reference, this
            // decrement reaches zero and the cleanup runs here instead. Skipping this branch would
            // leave the native object uncleaned.
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        // Poll, complete and free must all be the rust_buffer variants, matching each other and
        // the lift. The result comes back as a buffer that is decoded into a GroupInviteLink.
        return uniffiRustCallAsync(
            rustFuture,
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            { FfiConverterTypeGroupInviteLink.lift(it) },
            IceException.ErrorHandler
        )
    }

    @Throws(IceException::class)
    override suspend fun respondGroupRequest(`groupId`: kotlin.ByteArray, `action`: GroupRequestAction) {
        // Hold a call reference so the handle stays alive while the call is started.
        do {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        val rustFuture = try {
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_respond_group_request(uniffiCloneHandle(), FfiConverterByteArray.lower(`groupId`), FfiConverterTypeGroupRequestAction.lower(`action`))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        // This call returns nothing, so the void variants are used and the result maps to Unit.
        // Failures still surface as IceException through the handler.
        return uniffiRustCallAsync(
            rustFuture,
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
            { Unit },
            IceException.ErrorHandler
        )
    }

    @Throws(IceException::class)
    override suspend fun retryPendingMembers(`groupId`: kotlin.ByteArray): kotlin.collections.List<NotAddedMember> {
        // Hold a call reference so the handle stays alive while the call is started.
        do {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        val rustFuture = try {
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_retry_pending_members(uniffiCloneHandle(), FfiConverterByteArray.lower(`groupId`))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        // The buffer is decoded as a sequence, so the result is a List of NotAddedMember rather
        // than a single value.
        return uniffiRustCallAsync(
            rustFuture,
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            { FfiConverterSequenceTypeNotAddedMember.lift(it) },
            IceException.ErrorHandler
        )
    }

    /**
     * Send one or more files in a single attachment message.
     * `view_once` applies to every attachment in the bundle.
     */
    @Throws(IceException::class)
    override suspend fun sendFilesTo(`conversation`: ConversationId, `files`: List<OutgoingFile>, `caption`: kotlin.String, `replyTo`: kotlin.Long?, `viewOnce`: kotlin.Boolean): Message {
        // Hold a call reference so the handle stays alive while the call is started.
        do {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        val rustFuture = try {
            // Arguments are lowered in the order the native function takes them. replyTo goes
            // through the optional converter so null is passed as an absent value, and viewOnce is
            // a single flag covering every file in the list.
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_send_files_to(uniffiCloneHandle(), FfiConverterTypeConversationId.lower(`conversation`), FfiConverterSequenceTypeOutgoingFile.lower(`files`), FfiConverterString.lower(`caption`), FfiConverterOptionalLong.lower(`replyTo`), FfiConverterBoolean.lower(`viewOnce`))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return uniffiRustCallAsync(
            rustFuture,
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            { FfiConverterTypeMessage.lift(it) },
            IceException.ErrorHandler
        )
    }

    /**
     * Send a sticker from a sticker pack. `emoji` is sent along with the sticker.
     */
    @Throws(IceException::class)
    override suspend fun sendStickerTo(`conversation`: ConversationId, `packId`: kotlin.String, `stickerId`: kotlin.String, `emoji`: kotlin.String, `replyTo`: kotlin.Long?): Message {
        // Hold a call reference so the handle stays alive while the call is started.
        do {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        val rustFuture = try {
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_send_sticker_to(uniffiCloneHandle(), FfiConverterTypeConversationId.lower(`conversation`), FfiConverterString.lower(`packId`), FfiConverterString.lower(`stickerId`), FfiConverterString.lower(`emoji`), FfiConverterOptionalLong.lower(`replyTo`))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return uniffiRustCallAsync(
            rustFuture,
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            { FfiConverterTypeMessage.lift(it) },
            IceException.ErrorHandler
        )
    }

    /**
     * Send a text message to a conversation.
     * `reply_to` is the optional replied-to message id.
     */
    @Throws(IceException::class)
    override suspend fun sendTextTo(`conversation`: ConversationId, `body`: kotlin.String, `replyTo`: kotlin.Long?): Message {
        // Hold a call reference so the handle stays alive while the call is started.
        do {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        val rustFuture = try {
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_send_text_to(uniffiCloneHandle(), FfiConverterTypeConversationId.lower(`conversation`), FfiConverterString.lower(`body`), FfiConverterOptionalLong.lower(`replyTo`))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return uniffiRustCallAsync(
            rustFuture,
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            { FfiConverterTypeMessage.lift(it) },
            IceException.ErrorHandler
        )
    }

    /**
     * Set the chat-state signal for a conversation.
     */
    @Throws(IceException::class)
    override suspend fun setChatState(`conversation`: ConversationId, `state`: ChatState) {
        // Hold a call reference so the handle stays alive while the call is started.
        do {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        val rustFuture = try {
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_set_chat_state(uniffiCloneHandle(), FfiConverterTypeConversationId.lower(`conversation`), FfiConverterTypeChatState.lower(`state`))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return uniffiRustCallAsync(
            rustFuture,
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
            { Unit },
            IceException.ErrorHandler
        )
    }

}
