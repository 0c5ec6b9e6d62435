package org.taltanex.chat.core

/**
 * Link state of the client's connection to the server.
 */
enum class ConnectionState {
    /**
     * Declaration order sets ordinals: OFFLINE is 0, CONNECTING 1, ONLINE 2.
     */
    OFFLINE, CONNECTING, ONLINE;
    companion object
}
