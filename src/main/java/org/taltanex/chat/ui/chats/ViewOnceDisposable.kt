/*
 * On disposal, flags the viewer disposed, releases SecureScreen, and closes the item if it was
 * shown.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import org.taltanex.chat.core.Message
import org.taltanex.chat.data.Core

private class ViewOnceDisposable(
    private val disposed: Ref.BooleanRef,
    private val opened: Ref.BooleanRef,
    private val core: Core,
    private val message: Message,
) : DisposableEffectResult {
    override fun dispose() {
        disposed.element = true
        SecureScreen.release()
        // If opening is still running, opened is false; openAndShowViewOnce then sees disposed and
        // closes the item itself.
        if (opened.element) closeViewOnce(core, message)
    }
}
