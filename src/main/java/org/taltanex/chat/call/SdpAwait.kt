/*
 * Suspending wrappers turn WebRTC's callback-based offer, answer and description-setting calls
 * into single awaited results. Each call suspends in suspendCancellableCoroutine until its
 * SdpAdapter callback resumes it, returning success as a value and rethrowing any failure as
 * IllegalStateException, so callers can chain create, set local and send inside one try block.
 */
package org.taltanex.chat.call

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/** Await an offer (SDP). */
internal suspend fun PeerConnection.createOfferAwait(): SessionDescription =
    suspendCancellableCoroutine { c ->
        createOffer(object : SdpAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                // A success callback that delivers a null description becomes a failure rather
                // than a null result.
                c.resumeWith(sdp?.let { Result.success(it) } ?: Result.failure(IllegalStateException("offer")))
            }
            override fun onCreateFailure(error: String?) {
                // The WebRTC error text is kept in the message, and a null error prints as null.
                c.resumeWith(Result.failure(IllegalStateException("offer: $error")))
            }
        }, MediaConstraints())
    }

/** Await an answer (SDP). */
internal suspend fun PeerConnection.createAnswerAwait(): SessionDescription =
    suspendCancellableCoroutine { c ->
        createAnswer(object : SdpAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                c.resumeWith(sdp?.let { Result.success(it) } ?: Result.failure(IllegalStateException("answer")))
            }
            override fun onCreateFailure(error: String?) {
                c.resumeWith(Result.failure(IllegalStateException("answer: $error")))
            }
        }, MediaConstraints())
    }

/** Await local description set. */
internal suspend fun PeerConnection.setLocal(d: SessionDescription): Unit =
    suspendCancellableCoroutine { c ->
        setLocalDescription(object : SdpAdapter() {
            override fun onSetSuccess() = c.resume(Unit)
            override fun onSetFailure(error: String?) = c.resumeWithException(IllegalStateException("local: $error"))
        }, d)
    }

/** Await remote description set. */
internal suspend fun PeerConnection.setRemote(d: SessionDescription): Unit =
    suspendCancellableCoroutine { c ->
        setRemoteDescription(object : SdpAdapter() {
            // This follows the same pattern as setLocal, and the message prefix tells a failed
            // remote set apart from a local one.
            override fun onSetSuccess() = c.resume(Unit)
            override fun onSetFailure(error: String?) = c.resumeWithException(IllegalStateException("remote: $error"))
        }, d)
    }
