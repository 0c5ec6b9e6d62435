package org.taltanex.chat.call

/** Where a call is in its lifecycle. */
enum class CallPhase {
    /**
     * ongoing() shows "Connecting…" for Incoming, Connecting and Ended.
     */
    Calling, // outgoing, ringing the peer
    Incoming, // ringing us (waiting for the user's decision)
    Connecting, // accepted; setting up the connection
    Connected, // media flowing
    Reconnecting, // was connected, recovering
    Ended, // terminal
}
