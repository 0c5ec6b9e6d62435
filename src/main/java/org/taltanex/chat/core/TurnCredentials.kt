package org.taltanex.chat.core

/** TURN servers for calls and the credentials to use them, valid for [ttl] seconds. */
data class TurnCredentials(
    var urls: List<String>,
    var username: String,
    var credential: String,
    var ttl: ULong,
) {
    companion object
}
