package org.taltanex.chat.call

import org.webrtc.MediaStreamTrack

/**
 * Publishes the remote track if the observer still belongs to the current session.
 */
internal fun CallManager.handleTrack(observer: CallManager.Observer, track: MediaStreamTrack) {
    // A stale observer's track is ignored, so it cannot replace the current call's remote video.
    if (session == observer.s) _remoteVideo.value = track
}
