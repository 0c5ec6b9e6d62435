package org.taltanex.chat.ui.groups

import android.content.Context
import android.net.Uri
import java.io.File

/** Squares a picked image [uri] into a group-photo file. */
internal class GroupPhotoSquarer(
    private val context: Context,
    private val uri: Uri,
) {
    /**
     * A null result means no file was produced; callers must check before use.
     */
    suspend fun run(): File? = squareGroupPhoto(context, uri)
}
