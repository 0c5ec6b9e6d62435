package org.taltanex.chat.lock

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.taltanex.chat.ui.settings.AppPrefs

/**
 * Process-wide holder for the app-lock state.
 *
 * [locked] is what gates the UI everywhere via [rememberLockedLifecycleOwner]:
 * everything behind the lock stays composed but is frozen below RESUMED. It's
 * plain UI state, never persisted; a cold start derives it from the pref again.
 *
 * Set [authenticating] = true around the biometric prompt: an auth dialog
 * pauses/resumes our activity exactly like leaving the app does, and the
 * process observer's onStop would otherwise re-lock and tear the dialog down
 * mid-use.
 */
object AppLock {
    /**
     * 180_000 ms is three minutes. A flag left set stops suppressing the re-lock once this much
     * time has passed.
     */
    private const val AUTH_WINDOW_MS = 180_000L

    private val _locked = MutableStateFlow(false)
    val locked: StateFlow<Boolean> = _locked

    /**
     * True while the unlock prompt is up; the stop/start it causes is a
     * tolerated side effect, so the observer must not fight it. Self-healing:
     * if the flag is never cleared (prompt dismissed by the system, process
     * noise) it stops counting after [AUTH_WINDOW_MS] instead of wedging until
     * the next lock.
     */
    var authenticating: Boolean
        get() {
            val since = authSince
            return since != 0L && SystemClock.elapsedRealtime() - since < AUTH_WINDOW_MS
        }
        set(v) {
            // Zero means "not authenticating", so a real timestamp is clamped to at least 1 and
            // can never read as cleared.
            authSince = if (v) SystemClock.elapsedRealtime().coerceAtLeast(1) else 0L
        }

    // Volatile: read by the lifecycle observer, written by the prompt callbacks.
    @Volatile
    private var authSince = 0L

    private lateinit var prefs: AppPrefs

    private val machine = LockMachine(SystemClock::elapsedRealtime)

    /**
     * The pref is in seconds, so 60 becomes 60_000 ms. Zero or less locks as soon as the app goes
     * to the background.
     */
    private fun lockAfterMs(): Long = prefs.lockAfter.value * 1000L

    /**
     * Must run before unlock or setEnabled, because prefs is lateinit and reading it earlier
     * throws.
     */
    fun init(app: Application) {
        prefs = AppPrefs.of(app)
        // Cold start: lock immediately if enabled.
        machine.coldStart(prefs.appLock.value)
        // Publish the cold-start result before any lifecycle event, so the UI starts out locked
        // when the lock is enabled.
        publish()

        ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    machine.onStart(prefs.appLock.value, lockAfterMs())
                    publish()
                }
                override fun onStop(owner: LifecycleOwner) {
                    machine.onStop(
                        prefs.appLock.value, lockAfterMs(),
                        authenticating = authenticating,
                    )
                    publish()
                }
            },
        )
    }

    fun unlock() {
        machine.unlock()
        publish()
    }

    /** Turning the lock off must also clear [locked] in the same spot, or the
     *  UI could freeze until the next lifecycle hop. */
    fun setEnabled(on: Boolean) {
        prefs.setAppLock(on)
        // This also unlocks when turning the lock on. The lock then first applies at the next
        // background transition.
        machine.unlock()
        publish()
    }

    private fun publish() { _locked.value = machine.locked }
}
