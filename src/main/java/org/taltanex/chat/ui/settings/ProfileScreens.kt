/*
 * Runs a Compose screen where the user edits their display name and profile photo, then saves both
 * through `core.client.setProfile`. A picked image is first copied into the app cache by
 * `copyToCache`, and the preview, the button labels and the Save gate are all derived from three
 * pieces of state: `name`, `picked` and `removed`. Because the cached copy belongs to this screen,
 * it is deleted when it is replaced, removed, saved or left behind on dispose. The `busy` flag
 * blocks Back, the inputs and a second save while a save is running.
 */
package org.taltanex.chat.ui.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.taltanex.chat.core.IceException
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.IceInput
import org.taltanex.chat.ui.components.IceScreen
import org.taltanex.chat.ui.components.IceTextLink
import org.taltanex.chat.ui.components.Spinner
import org.taltanex.chat.ui.components.Title
import org.taltanex.chat.ui.components.avatarInitials
import org.taltanex.chat.ui.components.iceGlow
import org.taltanex.chat.ui.components.rememberPhoto
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.theme.Ice

/** Longest display name, counted in code points. */
private const val MAX_NAME = 64

/** Largest picked file that is copied into the cache. */
private const val MAX_PICK_BYTES = 40L * 1024 * 1024

/** Editable name + photo. */
@Composable
fun EditProfileScreen(onBack: () -> Unit) {
    IceScreen {
        val core = core()
        val context = LocalContext.current
        val scope = rememberCoroutineScope()

        // The stored record as it stands. Read once on open; a failure leaves the
        // form blank. Used to pre-fill the photo and to tell whether anything changed.
        val initial = remember { runCatching { core.client.myProfile() }.getOrNull() }
        // Read once and remembered. It fills the input placeholder and is the fallback for the
        // initials; if the read fails it stays null and "?" is used instead.
        val username = remember { runCatching { core.client.username() }.getOrNull() }

        // Starts as the stored name, or empty when there is none or the read failed, so `changed`
        // compares against the same fallback.
        var name by remember { mutableStateOf(initial?.name ?: "") }
        /** A just-picked photo, copied out of the picker into the cache. `null` until the
         *  user chooses one; the existing photo (if any) is used otherwise. */
        var picked by remember { mutableStateOf<File?>(null) }
        /** The user explicitly removed the photo. Without this flag, "no pick" would be
         *  indistinguishable from "keep what's there". */
        var removed by remember { mutableStateOf(false) }
        // True only while a save is in flight. It disables the inputs and buttons, makes Back a
        // no-op and stops `save` from starting again.
        var busy by remember { mutableStateOf(false) }
        // Shown in red under the form. It is cleared by a successful pick, an accepted edit and
        // the start of a save.
        var error by remember { mutableStateOf<String?>(null) }

        // A pick that is still held when the screen goes away was never saved: delete it.
        DisposableEffect(Unit) { onDispose { picked?.delete() } }

        // A null uri means the user cancelled the picker, so nothing changes.
        val pick = rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia()
        ) { uri ->
            if (uri != null) {
                scope.launch {
                    // The copy runs on the IO dispatcher; state is updated back on the scope's
                    // context once it finishes.
                    val copy = withContext(Dispatchers.IO) { copyToCache(context, uri) }
                    if (copy == null) {
                        error = "Couldn't read that photo."
                    } else {
                        // Drops the previous pick so the screen never holds more than one cache
                        // file.
                        picked?.delete()
                        picked = copy
                        // A new pick undoes an earlier Remove, so the save sends the photo rather
                        // than a removal.
                        removed = false
                        error = null
                    }
                }
            }
        }

        // What the preview renders: the pick wins, then (unless removed) the stored
        // photo, then initials.
        val photoPath = picked?.path ?: if (removed) null else initial?.avatarPath
        // The name is compared after trimming. For example, a stored "Ann" edited to " Ann "
        // counts as unchanged. Remove only counts when there was a stored photo, so picking and
        // then removing with no stored photo leaves Save disabled unless the name differs.
        val changed = picked != null ||
            (removed && initial?.avatarPath != null) ||
            name.trim() != (initial?.name ?: "")

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Ignored while busy, so the screen is not left in the middle of a save.
            IceTextLink("\u2039 Back", { if (!busy) onBack() })
        }
        Spacer(Modifier.height(8.dp))
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
        ) {
            Title(
                "Edit profile",
                "Your name and photo are end-to-end encrypted. Only people you " +
                    "chat with can see them.",
            )
            Spacer(Modifier.height(24.dp))

            // Square preview, cropped to fill.
            val shape = RoundedCornerShape(24.dp)
            val photo = rememberPhoto(photoPath, 1024)
            Box(
                Modifier
                    .fillMaxWidth(0.62f)
                    .aspectRatio(1f)
                    .align(Alignment.CenterHorizontally)
                    .iceGlow(shape)
                    .clip(shape)
                    .background(Ice.surface)
                    .border(1.dp, Ice.accent.copy(alpha = .5f), shape),
                contentAlignment = Alignment.Center,
            ) {
                // The branches are checked in order: a decoded image first, then a spinner while
                // `photoPath` is set but nothing is decoded yet, then initials taken from the
                // trimmed name, else the username, else "?".
                when {
                    photo != null -> Image(
                        bitmap = photo,
                        contentDescription = "Profile photo preview",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // The photo exists but is still decoding: show that there IS
                    // something rather than flashing the initials.
                    photoPath != null -> Spinner()
                    else -> Text(
                        text = avatarInitials(name.trim().ifEmpty { username ?: "?" }),
                        color = Ice.soft,
                        fontSize = 56.sp,
                        fontWeight = FontWeight.Light,
                        lineHeight = 56.sp,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The label follows `photoPath`, so it reads "Change photo" whenever a pick or the
                // stored photo is showing.
                IceButton(
                    if (photoPath == null) "Choose photo" else "Change photo",
                    icon = IceIcons.camera,
                    modifier = Modifier.weight(1f),
                    kind = IceButtonKind.Ghost,
                    size = IceButtonSize.Md,
                    onClick = {
                        pick.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.ImageOnly,
                            ),
                        )
                    },
                    enabled = !busy,
                )
                // Only offered when there is something to remove, whether a fresh pick or the
                // stored photo.
                if (photoPath != null) {
                    // Deletes the cached pick and sets `removed`, which makes `photoPath` null and
                    // shows the initials.
                    IceButton(
                        "Remove photo",
                        modifier = Modifier.weight(1f),
                        kind = IceButtonKind.Danger,
                        size = IceButtonSize.Md,
                        onClick = {
                            picked?.delete(); picked = null; removed = true
                        },
                        enabled = !busy,
                    )
                }
            }

            Spacer(Modifier.height(24.dp))
            // An edit that would exceed `MAX_NAME` code points is dropped whole rather than
            // truncated. Pasting 70 characters into an empty field leaves it empty, while an emoji
            // made of two UTF-16 units counts as one.
            IceInput(
                value = name,
                onValueChange = {
                    if (it.nameLength() <= MAX_NAME) {
                        name = it
                        error = null
                    }
                },
                label = "Display name (optional)",
                placeholder = username?.let { "@$it" } ?: "Your name",
                enabled = !busy,
                imeAction = ImeAction.Done,
            )
            Spacer(Modifier.height(6.dp))
            // The counter uses the untrimmed name, the same text the limit checks.
            Text(
                // Counted in code points, like the input limit above.
                "Shown to your contacts instead of your username. " +
                    "${name.nameLength()}/$MAX_NAME",
                color = Ice.dim, fontSize = 12.sp, lineHeight = 16.sp,
            )

            Spacer(Modifier.height(16.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                IceIcon(IceIcons.lock, size = 12.dp, tint = Ice.dim)
                Text(
                    "Message requests you haven't answered don't get your profile.",
                    color = Ice.dim, fontSize = 12.sp, lineHeight = 16.sp,
                )
            }
            error?.let {
                Spacer(Modifier.height(12.dp))
                Text(
                    it, color = Ice.danger, fontSize = 13.sp, lineHeight = 19.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        // Started only from the Save button, which is enabled only when `changed` is true.
        fun save() {
            // Guards against a second tap that lands before recomposition disables the button.
            if (busy) return
            busy = true
            error = null
            scope.launch {
                try {
                    // A blank name is sent as null. The removal flag is true only when Remove was
                    // chosen and nothing was picked afterwards.
                    core.client.setProfile(
                        name.trim().ifEmpty { null },
                        picked?.path,
                        removed && picked == null,
                    )
                    // After a successful save the cached copy is no longer needed. Clearing
                    // `picked` leaves nothing for `onDispose` to delete.
                    picked?.delete()
                    picked = null
                    onBack()
                } catch (e: Throwable) {
                    // Cancellation is rethrown so it propagates normally instead of being shown as
                    // an error message.
                    if (e is CancellationException) throw e
                    // For `Invalid`, a reason mentioning "image" is treated as a bad photo and
                    // anything else as a bad name. All other failures go through `friendlyError`.
                    error = when (e) {
                        is IceException.Invalid ->
                            if (e.reason.contains("image"))
                                "That file isn't a photo Frozen Chat can read."
                            else "Check your display name (up to 64 characters)."
                        else -> friendlyError(e)
                    }
                } finally {
                    // Runs on success, failure and cancellation alike, so the form never stays
                    // locked.
                    busy = false
                }
            }
        }

        // `loading` mirrors `busy`, so the button shows progress for the whole call.
        IceButton(
            "Save",
            onClick = ::save,
            enabled = changed,
            loading = busy,
        )
    }
}

/** Length in code points, not UTF-16 units. */
private fun String.nameLength(): Int = codePointCount(0, length)

/**
 * Copy a picked image out of the content provider into the cache, so it has a real
 * local path. `null` if it could not be read or exceeded [MAX_PICK_BYTES].
 */
private fun copyToCache(context: Context, uri: Uri): File? = runCatching {
    // `nanoTime` gives each pick its own file name, so a new copy does not overwrite one still in
    // use.
    val out = File(context.cacheDir, "profile-pick-${System.nanoTime()}")
    try {
        // A null stream from the resolver becomes an `error("unreadable")` throw, which ends up as
        // a null result, just like a read failure.
        context.contentResolver.openInputStream(uri)?.use { input ->
            out.outputStream().use { output ->
                val buf = ByteArray(64 * 1024)
                // The limit is checked after each chunk is counted but before it is written. With
                // `MAX_PICK_BYTES` at 41,943,040, a file of 41,943,041 bytes fails on its last
                // read, and the partial file is then deleted.
                var total = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                    check(total <= MAX_PICK_BYTES) { "too large" }
                    output.write(buf, 0, n)
                }
            }
        } ?: error("unreadable")
    } catch (e: Throwable) {
        // Removes the partial copy before rethrowing; the outer `runCatching` turns the throw into
        // null.
        out.delete()
        throw e
    }
    // Reached only when the whole stream was copied within the limit.
    out
}.getOrNull()
