/*
 * Turns each call-state emission into window behaviour: showing over the lock screen, waking the
 * screen and keeping it on. Each one is set or cleared on every emission, so a later state undoes
 * an earlier one.
 */
package org.taltanex.chat

import android.os.Build
import android.view.WindowManager
import kotlinx.coroutines.flow.FlowCollector
import org.taltanex.chat.call.CallPhase
import org.taltanex.chat.call.CallUi

/** Call state → show over the lock screen while a call is live and wake the screen for an incoming ring; keep the screen on during a video call. */
internal class CallWindowCollector(private val activity: MainActivity) : FlowCollector<CallUi?> {
    @Suppress("DEPRECATION")
    override suspend fun emit(value: CallUi?) {
        // A null state or an Ended phase is not live, so every flag below is cleared.
        val live = value != null && value.phase != CallPhase.Ended
        // API 27 and up uses the activity setters; older versions toggle the matching window
        // flags.
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setShowWhenLocked(live)
            activity.setTurnScreenOn(live && value?.phase == CallPhase.Incoming)
        } else {
            val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            val window = activity.window
            if (live) {
                window.addFlags(flags)
            } else {
                window.clearFlags(flags)
            }
            if (live && value?.phase == CallPhase.Incoming) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            }
        }
        // Keep-on needs both a live call and video, so a live audio call clears it.
        if (live && value?.video == true) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
