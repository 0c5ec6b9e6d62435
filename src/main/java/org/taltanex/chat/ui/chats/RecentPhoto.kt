/*
 * Loads a small thumbnail of the newest media item off the main thread, and tells a shutter tap
 * from a hold through pointer input; the actual photo and recording work is left to callbacks
 * passed in.
 */
package org.taltanex.chat.ui.chats

import android.content.Context
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadLastPhoto(context: Context): ImageBitmap? = withContext(Dispatchers.IO) {
    // Asks for only one recent item, and no media gives null.
    val latest = loadRecentMedia(context, 1).firstOrNull() ?: return@withContext null
    // 160 is the size passed to uriThumbnail; a null thumbnail also ends as null.
    val thumb = uriThumbnail(context, latest.uri, latest.mime, 160)
    thumb?.asImageBitmap()
}

/** Waits until no pointer is pressed any more. */
private suspend fun AwaitPointerEventScope.awaitReleased(): Boolean {
    while (true) {
        val event = awaitPointerEvent()
        // Returns only once an event shows no pointer still pressed.
        if (event.changes.none { it.pressed }) return true
    }
}

/** Shutter gesture: a quick tap snaps a photo; a long hold records, releasing stops. */
internal suspend fun AwaitPointerEventScope.shutterGesture(
    tap: State<() -> Unit>,
    holdStart: State<() -> Unit>,
    holdEnd: State<() -> Unit>,
) {
    awaitFirstDown()
    // A release within 320 ms counts as a tap; on timeout the result is null, so the press turns
    // into a hold.
    val released = withTimeoutOrNull(320) { awaitReleased() } == true
    if (released) {
        // Callbacks are read from State at call time, so the current lambda runs.
        tap.value.invoke()
        return
    }
    holdStart.value.invoke()
    while (true) {
        val event = awaitPointerEvent()
        if (event.changes.none { it.pressed }) break
    }
    // Runs only after every pointer lifts, pairing with the earlier holdStart.
    holdEnd.value.invoke()
}
