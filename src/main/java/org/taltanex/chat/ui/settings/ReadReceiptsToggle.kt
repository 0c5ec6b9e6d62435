/*
 * Shows the read-receipts switch from readReceipts; on change it calls savePrivacy with the scope,
 * core, both privacy states and the error holder.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.taltanex.chat.data.Core

@Composable
internal fun ReadReceiptsToggle(
    scope: CoroutineScope,
    core: Core,
    readReceipts: MutableState<Boolean>,
    typing: MutableState<Boolean>,
    privacyError: MutableState<String?>,
) {
    Toggle(
        checked = readReceipts.value,
        label = "Read receipts",
        onChange = {
            val curTyping = typing.value
            savePrivacy(scope, readReceipts, typing, privacyError, core, it, curTyping)
        },
    )
}
