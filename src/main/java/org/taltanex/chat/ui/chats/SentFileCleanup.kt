/*
 * Deletes the directory paired with each copied outgoing file.
 */
package org.taltanex.chat.ui.chats

import java.io.File

internal class SentFileCleanup(val copied: List<Pair<org.taltanex.chat.core.OutgoingFile, File>>) {
    fun cleanup() {
        for ((_, dir) in copied) dir.deleteRecursively()
    }
}
