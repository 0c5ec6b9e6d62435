/*
 * Gives WebRTC SDP observers empty defaults for all four callbacks, so a subclass overrides only
 * the create or set outcomes it handles.
 */
package org.taltanex.chat.call

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** No-op base for the four SdpObserver callbacks. */
internal open class SdpAdapter : SdpObserver {
    override fun onCreateSuccess(sessionDescription: SessionDescription?) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}
