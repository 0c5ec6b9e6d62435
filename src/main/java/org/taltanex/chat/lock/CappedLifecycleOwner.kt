package org.taltanex.chat.lock

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * A [LifecycleOwner] that mirrors the parent (the Activity's lifecycle) but never
 * exceeds [cap]. While the app is locked the cap is CREATED: content behind the
 * lock stays composed but is held below RESUMED. Flipping [cap] back to RESUMED
 * instantly snaps it to whatever the parent currently is, so unlocking shows
 * content already in place.
 */
class CappedLifecycleOwner(private val parent: Lifecycle) : LifecycleOwner {

    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry

    var cap: Lifecycle.State = Lifecycle.State.RESUMED
        set(v) {
            // The composable sets the cap after every composition. Skipping repeats avoids a
            // redundant sync.
            if (field == v) return
            field = v
            sync()
        }

    private val observer = LifecycleEventObserver { _, _ -> sync() }

    /**
     * addObserver replays events up to the parent's current state, so sync already runs during
     * attach.
     */
    fun attach() { parent.addObserver(observer) }
    fun detach() { parent.removeObserver(observer) }

    private fun sync() {
        // Never move a destroyed owner again.
        if (registry.currentState == Lifecycle.State.DESTROYED) return
        val p = parent.currentState
        val target = when {
            p == Lifecycle.State.DESTROYED ->
                // Parent permanently gone (Activity finish/death). Mirror it
                // EXCEPT uninitialized — going DESTROYED from INITIALIZED is an
                // illegal transition, and that's exactly what the observer
                // replays if this owner attaches after the parent already died.
                if (registry.currentState == Lifecycle.State.INITIALIZED) return
                else p
            // For example, a RESUMED parent with a CREATED cap gives CREATED, and a STARTED parent
            // with a RESUMED cap gives STARTED.
            p >= cap -> cap          // clamp to the cap
            else -> p                // otherwise mirror the real lifecycle
        }
        // LifecycleRegistry steps through the states in between and dispatches each event to this
        // owner's observers.
        registry.currentState = target
    }
}
