package org.taltanex.chat.ui.chats

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

/**
 * Owns the RECORD_AUDIO grant for voice notes. [request] does not ask the
 * system directly; it only sets [asking], which the UI reacts to.
 */
@Stable
class MicPermission(private val context: Context) {
    /**
     * Defaults to a no-op. Nothing in this class calls it; request only sets asking.
     */
    internal var launch: () -> Unit = {}

    /**
     * Checked fresh on every read and not Compose state, so a grant alone causes no recomposition.
     */
    val granted: Boolean
        get() = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    var asking by mutableStateOf(false)

    var refused by mutableStateOf(false)

    fun request() { asking = true }
}
