/*
 * Shows the typing-indicators switch from typing; on change it calls savePrivacy with the scope,
 * core, both privacy states and the error holder.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.taltanex.chat.data.Core

@Composable
internal fun TypingIndicatorsToggle(
    scope: CoroutineScope,
    core: Core,
    readReceipts: MutableState<Boolean>,
    typing: MutableState<Boolean>,
    privacyError: MutableState<String?>,
) {
    Toggle(
        checked = typing.value,
        label = "Typing indicators",
        onChange = {
            val curRead = readReceipts.value
            savePrivacy(scope, readReceipts, typing, privacyError, core, curRead, it)
        },
    )
}
