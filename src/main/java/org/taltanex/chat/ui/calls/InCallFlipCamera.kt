/*
 * Adapts the call manager's flipCamera call into a no-argument callback.
 */
package org.taltanex.chat.ui.calls

import org.taltanex.chat.call.CallManager

internal class InCallFlipCamera(private val callManager: CallManager) : Function0<Unit> {
    override operator fun invoke() {
        callManager.flipCamera()
    }
}
