package org.taltanex.chat.call

/**
 * One routable audio device, as the audio picker/status line displays it.
 * [id] is a routing key only.
 */
data class AudioRoute(
    val id: String,
    val kind: RouteKind,
    val name: String,
)
