/*
 * Removes the given observer from its lifecycle when the Compose effect holding this result is
 * disposed.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class ObserverRemovalOnDispose(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Other observers on the same lifecycle stay registered.
     */
    override fun dispose() = lifecycle.removeObserver(observer)
}
