package org.taltanex.chat

import kotlinx.coroutines.flow.FlowCollector

/** Setting / lock / hold change → re-apply the window secure flag via the activity. */
internal class SecureFlagCollector(private val activity: MainActivity) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The emitted value carries nothing, so the activity works from current state.
        activity.applySecureFlag()
    }
}
