package org.taltanex.chat.core

/** How the server takes new accounts (for example "open"). */
data class SignupConfig(
    var mode: String,
) {
    companion object
}
