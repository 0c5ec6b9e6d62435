/*
 * Refreshes the shown own profile whenever an event reports a profile change for our own peer.
 * Peer ids are compared by content, not by reference. When myId is null, no event ever matches.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import org.taltanex.chat.core.IceEvent
import org.taltanex.chat.core.MyProfile
import org.taltanex.chat.data.Core

public class ProfileUpdateCollector<T>(
  private val myId: ByteArray?,
  private val scope: CoroutineScope,
  private val core: Core,
  private val meState: MutableState<MyProfile?>,
) : FlowCollector<IceEvent> {
  override suspend fun emit(event: IceEvent) {
    // Only a change to our own profile refreshes it; other peers' updates are ignored.
    if (event is IceEvent.ProfileUpdated && myId != null && event.peer.contentEquals(myId)) {
      val latest = runCatching { core.client.myProfile() }.getOrNull()
      // A failed or null fetch keeps the profile already shown.
      meState.value = latest ?: meState.value
    }
  }
}
