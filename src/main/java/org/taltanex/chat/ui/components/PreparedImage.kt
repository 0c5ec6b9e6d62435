/*
 * Bundles an image file with its content type and file name.
 */
package org.taltanex.chat.ui.components

import java.io.File

data class PreparedImage(
  val file: File,
  val contentType: String,
  val fileName: String,
)
