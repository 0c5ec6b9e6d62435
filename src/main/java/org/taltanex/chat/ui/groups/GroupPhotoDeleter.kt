/*
 * Removes the given file when run is called.
 */
package org.taltanex.chat.ui.groups

import java.io.File

/** Deletes [file]. */
internal class GroupPhotoDeleter(
    private val file: File,
) {
    suspend fun run() {
        file.delete()
    }
}
