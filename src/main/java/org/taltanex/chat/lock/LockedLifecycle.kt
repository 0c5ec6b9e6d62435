package org.taltanex.chat.lock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * A LifecycleOwner for content that should obey the app lock.
 *
 * Normal: mirrors the Activity lifecycle (RESUMED at rest). Locked: capped at
 * CREATED — the content stays composed, so unlocking shows it instantly, but
 * nothing behind the lock resumes.
 */
@Composable
fun rememberLockedLifecycleOwner(locked: Boolean): LifecycleOwner {
    val parent = LocalLifecycleOwner.current
    // A new owner is created per parent. The DisposableEffect keyed on it detaches the old one.
    val owner = remember(parent) { CappedLifecycleOwner(parent.lifecycle) }
    DisposableEffect(owner) {
        owner.attach()
        onDispose { owner.detach() }
    }
    SideEffect {
        // Runs after every successful composition, so the cap follows locked. The setter ignores
        // repeats.
        owner.cap = if (locked) Lifecycle.State.CREATED else Lifecycle.State.RESUMED
    }
    return owner
}
