package org.taltanex.chat.call

/** What the ringing/call UI displays. */
data class CallUi(
    val callId: ULong,
    val peer: ByteArray,
    val name: String,
    /** Photo-avatar reference, if any. */
    val photo: String?,
    val video: Boolean,
    val outgoing: Boolean,
    val phase: CallPhase,
    val connectedAt: Long? = null,
    val muted: Boolean = false,
    val cameraOn: Boolean = false,
    /** The peer sent video. */
    val remoteVideo: Boolean = false,
    /** Available audio routes. */
    val routes: List<AudioRoute> = emptyList(),
    /** The currently active route (null until resolved). */
    val route: AudioRoute? = null,
    /** In-call notice. */
    val notice: String? = null,
    /** The call goes through a relay. */
    val relayed: Boolean = false,
    /** SAS words to verify the peer out-of-band. */
    val sas: List<String>? = null,
    /** We don't have this peer as a contact. */
    val stranger: Boolean = false,
    /** Why the call ended. */
    val endReason: String? = null,
) {
    /** Derived: whether the active route is the speaker. */
    val speaker: Boolean get() = route?.kind == RouteKind.Speaker
}
