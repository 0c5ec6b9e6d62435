package org.taltanex.chat.call

/**
 * Camera switch complete. Records the camera facing on the session and in the shared state.
 */
internal fun CallManager.handleCameraSwitchDone(s: CallManager.Session, front: Boolean) {
    // The session and the shared state are set together, so both report the same facing.
    s.frontCamera = front
    _frontCamera.value = front
}
