package org.taltanex.chat.ui.chats

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the gallery access level ([access]) and the recent media ([items])
 * the picker sheet shows.
 */
@Stable
class RecentMediaState(private val context: Context) {
    /**
     * Defaults to a no-op, so request does nothing until this is replaced.
     */
    internal var launch: () -> Unit = {}

    var access by mutableStateOf(mediaAccess(context))
        private set
    var items by mutableStateOf<List<PickedMedia>>(emptyList())
        private set

    /** Whether [items] has been loaded at least once. */
    var loaded by mutableStateOf(false)
        private set

    /** Whether the media permission was refused; [request] then opens the
     *  app's settings page instead of asking again. */
    var refused by mutableStateOf(false)
        internal set

    /** Re-reads the access level and reloads [items] off the main thread. */
    suspend fun refresh() {
        // Access is updated before loading starts, so it changes even if the load throws.
        access = mediaAccess(context)
        items = withContext(Dispatchers.IO) { loadRecentMedia(context) }
        // Set only after items is assigned; a failed load leaves it as it was.
        loaded = true
    }

    /** Asks for access via [launch], or opens the app's settings page once
     *  access was refused. */
    fun request() {
        if (refused) {
            // Failures to open settings are dropped, so request never throws here.
            runCatching {
                // NEW_TASK lets this start from a non-Activity context, such as the application
                // context.
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        } else {
            launch()
        }
    }
}
