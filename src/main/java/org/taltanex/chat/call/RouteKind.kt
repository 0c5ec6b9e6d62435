package org.taltanex.chat.call

/** Classification of an audio route. */
enum class RouteKind { Earpiece, Speaker, Bluetooth, Wired, Other }
