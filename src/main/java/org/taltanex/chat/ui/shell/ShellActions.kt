package org.taltanex.chat.ui.shell

/**
 * The navigation callbacks the shell reports to its host, bundled in one object so every
 * section uses the same API.
 */
class ShellActions(
    val openChat: (peer: ByteArray, name: String?) -> Unit,
    val openContact: (peer: ByteArray) -> Unit,
    val linkDevice: () -> Unit,
    val editProfile: () -> Unit,
    val startCall: (peer: ByteArray, video: Boolean) -> Unit,
    val newGroup: () -> Unit = {},
    val openGroup: (groupId: String) -> Unit = {},
    val devices: () -> Unit = {},
)
