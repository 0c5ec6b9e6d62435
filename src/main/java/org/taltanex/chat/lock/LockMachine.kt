package org.taltanex.chat.lock

/**
 * The lock decision as a pure state machine: no Android objects, no clock of
 * its own (the caller passes elapsed-realtime instants in via [clock]), so it
 * can be driven with a fake clock in unit tests.
 *
 * Semantics: the lock is measured against how long the app was actually AWAY
 * (between the last process stop and the next process start), not against how
 * often onStop fires — that's what keeps "lock after 1 min" safe when something
 * (a theme change, a dialog, a notification jump) bounces the stop/start pair.
 */
class LockMachine(private val clock: () -> Long) {

    sealed interface State {
        data object Locked : State
        data class Unlocked(val since: Long) : State
    }

    /**
     * Starts out unlocked at construction, and coldStart then sets the real starting state.
     */
    var state: State = State.Unlocked(clock())
        private set

    val locked: Boolean get() = state == State.Locked

    /** When the process last went to the background (elapsed-realtime). */
    private var stoppedAt: Long? = null

    /** Cold start: lock unless disabled. */
    fun coldStart(enabled: Boolean) {
        state = if (enabled) State.Locked else State.Unlocked(clock())
        stoppedAt = null
    }

    fun onStop(enabled: Boolean, lockAfterMs: Long, authenticating: Boolean = false) {
        // Disabled: nothing to record. The lock can't have been applied with
        // the toggle off, and recording here would leave a stale timestamp for
        // onStart to turn into a surprise lock if the toggle flips in between.
        if (!enabled) return
        // Our own biometric dialog pauses + resumes the activity exactly like
        // leaving the app does. Ignore that round-trip, or arming the lock
        // would immediately re-lock and tear the prompt down under the user.
        if (authenticating) return
        // Already locked: nothing to record.
        if (state !is State.Unlocked) return
        // "Immediately" is evaluated HERE, at the background transition, by
        // design: backgrounding counts as the user's decision, whatever the
        // clock does afterwards.
        if (lockAfterMs <= 0L) {
            state = State.Locked
            stoppedAt = null
        } else {
            // With a 60_000 ms delay, stopping at 1_000_000 and starting at 1_060_000 gives away =
            // 60_000, which locks.
            stoppedAt = clock()
        }
    }

    /**
     * Returns true only when this start applied the lock.
     */
    fun onStart(enabled: Boolean, lockAfterMs: Long): Boolean {
        val at = stoppedAt
        // The stop time is consumed by every start, so each time away is counted once. A start
        // without a recorded stop never locks.
        stoppedAt = null
        // Turning the lock off (from Settings) must clear a lock that's already
        // up, not just prevent new ones. setEnabled unlocks directly too; this
        // keeps the machine honest on its own.
        if (!enabled) {
            if (locked) state = State.Unlocked(clock())
            return false
        }
        // Lock once the time away reaches the delay; a negative time away
        // (clock went backwards) locks too.
        if (state is State.Unlocked && at != null) {
            val away = clock() - at
            // A negative delay is treated as zero, so any time away locks.
            if (away >= lockAfterMs.coerceAtLeast(0L) || away < 0L) {
                state = State.Locked
                return true
            }
        }
        return false
    }

    fun unlock() {
        state = State.Unlocked(clock())
        // Dropping a recorded stop keeps an older time away from locking on the next start.
        stoppedAt = null
    }
}
