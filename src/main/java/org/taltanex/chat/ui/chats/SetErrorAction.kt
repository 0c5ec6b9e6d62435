/*
 * Writes each reported error string into errorState, replacing any earlier value.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.MutableState

internal class SetErrorAction(
    private val errorState: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(err: String) {
        errorState.value = err
    }
}
