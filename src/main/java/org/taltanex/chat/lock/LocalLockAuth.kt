package org.taltanex.chat.lock

import androidx.compose.runtime.staticCompositionLocalOf

/** The host activity's [LockAuth]; null where none is installed. */
val LocalLockAuth = staticCompositionLocalOf<LockAuth?> { null }
