package org.taltanex.chat

import kotlinx.coroutines.flow.FlowCollector

/** App lock setting → disables recents screenshots while it is on, enables them otherwise. */
internal class RecentsScreenshotCollector(private val activity: MainActivity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Inverted: lock on means screenshots off, lock off means on.
        activity.setRecentsScreenshotEnabled(!value)
    }
}
