/*
 * Saves an attachment to the gallery, then clears the saving flag and shows the returned text.
 */
package org.taltanex.chat.ui.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.taltanex.chat.core.Attachment

internal suspend fun saveAndNotify(

  context: Context,

  path: String,

  attachment: Attachment,

  saving: MutableState<Boolean>,

) {

  val message = saveToGallery(context, path, attachment)

  // Cleared only after the save returns, and before the toast appears.
  saving.value = false

  Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

}
