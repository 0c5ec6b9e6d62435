/*
 * Routes peer-connection state changes for the current session into call handling: connecting
 * finishes setup, a drop marks reconnecting, and failure ends the call as failed.
 */
package org.taltanex.chat.call

import org.taltanex.chat.core.CallOutcome
import org.taltanex.chat.core.HangupReason
import org.webrtc.PeerConnection

/** Reacts to the overall peer-connection state changing. */
internal fun CallManager.handleConnectionChange(observer: CallManager.Observer, newState: PeerConnection.PeerConnectionState) {
    // Callbacks from an observer whose session has been replaced are ignored.
    if (session != observer.s) return
    when (newState) {
        PeerConnection.PeerConnectionState.CONNECTED -> onConnected(observer.s)
        PeerConnection.PeerConnectionState.DISCONNECTED -> update(observer.s) {
            // Only a connected call moves to Reconnecting; other phases are left unchanged.
            if (it.phase == CallPhase.Connected) it.copy(phase = CallPhase.Reconnecting) else it
        }
        PeerConnection.PeerConnectionState.FAILED -> end(observer.s, "Connection lost", HangupReason.NORMAL, CallOutcome.FAILED)
        else -> Unit
    }
}
