/*
 * Joins the safety number's groups into one string with no separator for SafetyNumberGrid, passing
 * an empty string while no safety number is loaded.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.taltanex.chat.core.SafetyNumber
import org.taltanex.chat.ui.components.SafetyNumberGrid

@Composable
internal fun ColumnScope.SafetyNumberCardContent(safety: MutableState<SafetyNumber?>) {
    val numbers = safety.value?.groups?.joinToString("").orEmpty()
    SafetyNumberGrid(numbers)
}
