/*
 * Reloads the call list into shared Compose state when a collected flow emits Unit or a
 * profile-update event; other values are ignored.
 */
package org.taltanex.chat.ui.calls

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.taltanex.chat.core.IceEvent
import org.taltanex.chat.data.Core

internal class CallsTabFlowCollector<T>(private val scope: CoroutineScope, private val core: Core, private val calls: MutableState<List<CallEntry>>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        if (value is Unit || value is IceEvent.ProfileUpdated) loadCalls(scope, core, calls)
    }
}
