package org.taltanex.chat.ui.groups

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** A flow that emits an upstream collection's emissions, but only those equal to [groupId]. */
internal class GroupIdFilterFlow(
    private val upstream: Flow<@JvmSuppressWildcards String>,
    private val groupId: String,
) : Flow<@JvmSuppressWildcards String> {
    override suspend fun collect(collector: FlowCollector<@JvmSuppressWildcards String>) {
        // Each collect starts its own upstream collection, wrapped in a fresh filtering collector.
        upstream.collect(GroupIdFilterCollector(collector, groupId))
    }
}
