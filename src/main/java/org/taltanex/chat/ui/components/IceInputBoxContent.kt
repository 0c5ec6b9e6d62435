/*
 * Draws the inside of an input box: an optional icon pinned to the start edge, and a padded area
 * where a dimmed placeholder hint sits beneath the caller's input content. Callers build the class
 * with the icon, current text, hint and line mode, then invoke it with the inner field composable.
 */
package org.taltanex.chat.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.taltanex.chat.ui.theme.Ice

/** Content overlay inside the input box: optional leading icon, optional placeholder hint, the input itself. */
private class IceInputBoxContent(
  private val icon: IceIconDef?,
  private val value: String,
  private val placeholder: String?,
  private val singleLine: Boolean,
) {
  @Composable operator fun invoke(inner: @Composable () -> Unit) {
    // The inner Box's start padding grows from 16dp to 40dp when an icon is present, clearing the
    // icon inset 14dp from the start.
    Box(modifier = Modifier.fillMaxWidth()) {
      // Leading icon — vertically centered
      if (icon != null) {
        IceIcon(
          icon = icon,
          modifier = Modifier.align(Alignment.CenterStart).padding(start = 14.dp),
          tint = Ice.dim,
        )
      }
      // Input + placeholder stacked
      Box(
        modifier =
          Modifier.fillMaxWidth()
            .padding(
              start = if (icon != null) 40.dp else 16.dp,
              top = 12.dp,
              end = 16.dp,
              bottom = 12.dp,
            )
      ) {
        // The hint shows only while the value is empty, so typing one character hides it.
        if (value.isEmpty() && placeholder != null) {
          Text(
            text = placeholder,
            color = Ice.dim,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            maxLines = if (singleLine) 1 else Int.MAX_VALUE,
          )
        }
        // Drawn after the hint in the same Box, so the input stacks on top of it.
        inner()
      }
    }
  }
}
