package org.taltanex.chat

import org.taltanex.chat.ui.settings.AppPrefs

/**
 * Keeps the recents-screenshot setting of the activity in step with the app lock setting.
 */
internal class AppLockWatcher(
    private val prefs: AppPrefs,
    private val activity: MainActivity,
) {
    suspend fun run() {
        // Suspends while collecting. Each appLock value updates the recents screenshot setting.
        prefs.appLock.collect(RecentsScreenshotCollector(activity))
    }
}
