/*
 * Wraps a downstream collector so each upstream string reaches it unchanged only when it equals
 * the stored group id.
 */
package org.taltanex.chat.ui.groups

import kotlinx.coroutines.flow.FlowCollector

/** Forwards only emissions equal to [groupId]. */
internal class GroupIdFilterCollector(
    private val collector: FlowCollector<@JvmSuppressWildcards String>,
    private val groupId: String,
) : FlowCollector<@JvmSuppressWildcards String> {
    override suspend fun emit(value: @JvmSuppressWildcards String) {
        // Uses plain string equality, and any other value is dropped without a signal.
        if (value == groupId) collector.emit(value)
    }
}
