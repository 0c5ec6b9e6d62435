/*
 * Wraps a source flow so collectors receive only emissions equal to groupId, filtering through
 * GroupIdFilterCollector.
 */
package org.taltanex.chat.ui.groups

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GroupIdFilterFlow(
    private val source: Flow<String>,
    private val groupId: String,
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    source.collect(GroupIdFilterCollector(collector, groupId))
  }
}
