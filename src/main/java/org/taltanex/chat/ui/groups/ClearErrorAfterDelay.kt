package org.taltanex.chat.ui.groups

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Clears the shown error after four seconds.
internal class ClearErrorAfterDelay(
    private val onClearError: () -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // If the coroutine is cancelled during the delay, onClearError never runs.
        delay(4000L)
        onClearError()
    }
}
