package org.taltanex.chat

import kotlinx.coroutines.flow.combine
import org.taltanex.chat.lock.AppLock
import org.taltanex.chat.ui.chats.SecureScreen
import org.taltanex.chat.ui.settings.AppPrefs

/** Re-applies the window secure flag as the screen security setting, the lock state or the secure-screen holds change. */
internal class ScreenSecurityWatcher(
    private val prefs: AppPrefs,
    private val activity: MainActivity,
) {
    suspend fun run() {
        val combiner = SecureFlagCombiner()
        // Nothing is emitted until all three flows have produced a value. collect suspends until
        // every flow completes or the coroutine is cancelled.
        combine(prefs.screenSecurity, AppLock.locked, SecureScreen.holds, combiner).collect(
            SecureFlagCollector(activity),
        )
    }
}
