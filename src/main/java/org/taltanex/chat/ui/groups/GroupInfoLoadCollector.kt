package org.taltanex.chat.ui.groups

import kotlinx.coroutines.flow.FlowCollector

/** Reloads the group whenever a group id is emitted. */
internal class GroupInfoLoadCollector(
    private val vm: GroupInfoViewModel,
) : FlowCollector<String> {
  /**
   * The emitted id is ignored, so every emission reloads.
   */
  override suspend fun emit(value: String) {
              vm.load()
          }
}
