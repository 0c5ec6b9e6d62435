package org.taltanex.chat.call

/**
 * What a call's audio should be routed through while it's active — the five kinds
 * the user picks between.
 */
enum class RouteKind { Earpiece, Speaker, Bluetooth, Wired, Other }

/**
 * One routable audio device, as the audio picker/status line displays it.
 * [id] is a routing key only.
 */
data class AudioRoute(
    val id: String,
    val kind: RouteKind,
    val name: String,
)
