package org.taltanex.chat.ui.groups

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copy the picked photo to a file on the IO dispatcher, hand its path to
 * [vm], then clean the file up on the IO dispatcher.
 */
internal suspend fun pickPhoto(vm: GroupInfoViewModel, context: Context, uri: Uri) {
    // A null copy ends here; setPhoto and cleanup never run.
    val cached = withContext(Dispatchers.IO) { GroupPhotoSquarer(context, uri).run() } ?: return
    vm.setPhoto(cached.path)
    // Cleanup runs only after setPhoto returns.
    withContext(Dispatchers.IO) { GroupPhotoDeleter(cached).run() }
}
