/*
 * Passes each emitted string to the wrapped collector only when it equals the stored group id.
 */
package org.taltanex.chat.ui.groups

import kotlinx.coroutines.flow.FlowCollector

class GroupIdFilterCollector(
    private val collector: FlowCollector<String>,
    private val groupId: String,
) : FlowCollector<String> {
  override suspend fun emit(value: String) {
            if (value == groupId) collector.emit(value)
        }
}
