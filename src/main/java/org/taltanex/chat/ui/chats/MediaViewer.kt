/*
 * Shows a thread's image attachments in a full-screen dialog that the user can swipe through.
 * viewerItems builds the page list, and MediaViewer hosts the pager, the top info bar and the
 * Save/Forward row. Each ViewerPage starts a download for incoming remote images and decodes the
 * local file off the main thread through decodeFull. Until that decode succeeds, the page shows a
 * blurred thumbnail with a status line. MediaViewer holds three flags: zoomed, which pages flip to
 * stop pager swipes; chromeVisible, which page taps toggle; and saving, which disables Save while
 * saveToGallery copies the file through MediaStore.
 */
package org.taltanex.chat.ui.chats

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.taltanex.chat.core.Attachment
import org.taltanex.chat.core.AttachmentState
import org.taltanex.chat.core.Message
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.components.FullScreenDialogWindow
import org.taltanex.chat.ui.components.IceIconDef
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.Spinner
import org.taltanex.chat.ui.components.ZoomableImage
import org.taltanex.chat.ui.components.decodeUpright
import org.taltanex.chat.ui.theme.Ice

/** One pager card: the attachment + its owning message. */
data class ViewerItem(val message: Message, val attachment: Attachment)

/** The pager set: image attachments of messages that are neither deleted
 *  nor view-once, in thread order, skipping expired attachments. */
fun viewerItems(messages: List<Message>): List<ViewerItem> = messages
    .filter { !it.deleted && !it.viewOnce }
    .flatMap { m ->
        m.attachments
            .filter { isImage(it) && it.state != AttachmentState.EXPIRED }
            .map { ViewerItem(m, it) }
    }

/**
 * Matches on the MIME prefix alone and is case-sensitive, so "image/png" counts, while "Image/PNG"
 * and an empty type do not.
 */
fun isImage(a: Attachment): Boolean = a.contentType.startsWith("image/")

// ─── The viewer sheet ───

/**
 * Full-screen overlay. Back / ✕ close. `startAttachmentId` picks the
 * starting page; the pager swipes across the same-thread images.
 */
@Composable
fun MediaViewer(
    items: List<ViewerItem>,
    startAttachmentId: Long,
    peerName: String,
    onClose: () -> Unit,
    onForward: (Message) -> Unit,
) {
    // With nothing to show, no dialog is built, and onClose runs from an effect after composition
    // rather than during it.
    if (items.isEmpty()) {
        LaunchedEffect(Unit) { onClose() }
        return
    }
    // Held for the save coroutine, which needs it for the content resolver and the result toast.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Computed once, with no keys, so later changes to items or startAttachmentId do not move the
    // start page. An id that is not found gives -1, which is raised to 0 and opens the first
    // image.
    val startIndex = remember {
        items.indexOfFirst { it.attachment.id == startAttachmentId }.coerceAtLeast(0)
    }
    // The count is read through a lambda, so it follows items.size if the list changes while the
    // viewer is open.
    val pagerState = rememberPagerState(initialPage = startIndex, pageCount = { items.size })
    // Gates HorizontalPager's user-scroll while a page is zoomed/panned
    // so a horizontal pan past the photo's edge doesn't also flip pages.
    var zoomed by remember { mutableStateOf(false) }
    // Hides both bars when false, leaving only the pager visible.
    var chromeVisible by remember { mutableStateOf(true) } // tap toggles
    // Stays true from the Save tap until saveToGallery returns. Meanwhile the button reads
    // "Saving…" and is disabled.
    var saving by remember { mutableStateOf(false) }
    // Reset zoom as pages change.
    LaunchedEffect(pagerState.currentPage) { zoomed = false }

    // Turning off the platform width and decorFitsSystemWindows lets the black surface cover the
    // whole screen. That is why the bars below add status and navigation bar padding themselves.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        FullScreenDialogWindow()
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Keying pages by attachment id keeps each page's remembered state (failure text,
            // thumbnail, decoded image) with its attachment rather than its position. An index
            // outside the list falls back to the index itself.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = !zoomed,
                key = { items.getOrNull(it)?.attachment?.id ?: it.toLong() },
            ) { page ->
                ViewerPage(
                    item = items[page],
                    onZoomChange = { zoomed = it },
                    onTap = { chromeVisible = !chromeVisible },
                )
            }

            // currentPage can briefly point past a shrunken list. For example, with page 4 shown
            // and the list cut to 3 items, the last item (index 2) is used.
            val current = items.getOrNull(pagerState.currentPage) ?: items.last()
            if (chromeVisible) {
                // Top bar: close | who + when                pager N / total
                Row(
                    Modifier
                        .align(Alignment.TopStart)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.55f))
                        .statusBarsPadding()
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The whole padded circle is the tap target for closing.
                    Box(
                        Modifier
                            .clip(CircleShape)
                            .clickable(onClick = onClose)
                            .padding(10.dp)
                            .semantics { contentDescription = "Close" },
                    ) {
                        IceIcon(IceIcons.back, size = 20.dp, tint = Ice.text)
                    }
                    // The weight takes all the width left over, which pushes the page counter to
                    // the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(
                            if (current.message.outgoing) "You" else peerName,
                            color = Ice.text,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 20.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Builds a label such as "<day> · <time> · Forwarded", where the last part
                        // appears only for forwarded messages.
                        Text(
                            dayLabel(current.message.sentAt.toLong()) + " · " +
                                clockTime(current.message.sentAt.toLong()) +
                                if (current.message.forwarded) " · Forwarded" else "",
                            color = Ice.dim,
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                            maxLines = 1,
                        )
                    }
                    // The counter is hidden for a single image and shows 1-based numbering, so
                    // page index 2 of 5 reads "3 / 5".
                    if (items.size > 1) {
                        Text(
                            "${pagerState.currentPage + 1} / ${items.size}",
                            modifier = Modifier.padding(end = 8.dp),
                            color = Ice.dim,
                            fontSize = 12.sp,
                        )
                    }
                }

                // Bottom action row: save / forward.
                Row(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.55f))
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    // Read from the currently shown item on each recomposition, so Save always
                    // acts on the visible page.
                    val a = current.attachment
                    // Save is offered only when the local path names an existing regular file.
                    // Otherwise path is null and the button stays disabled.
                    val path = a.localPath?.takeIf { File(it).isFile }
                    ViewerAction(
                        IceIcons.download,
                        if (saving) "Saving…" else "Save",
                        enabled = path != null && !saving,
                    ) {
                        // saving is set before the launch so the button disables at once. The
                        // scope comes from rememberCoroutineScope, so closing the viewer cancels a
                        // save still in progress.
                        if (path != null) {
                            saving = true
                            scope.launch {
                                // Returns the text shown in the toast for both success and the
                                // failures it handles.
                                val result = saveToGallery(context, path, a)
                                saving = false
                                Toast.makeText(context, result, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    // Hands the owning message, not just the attachment, to the caller.
                    ViewerAction(IceIcons.send, "Forward", enabled = !current.message.deleted) {
                        onForward(current.message)
                    }
                }
            }
        }
    }
}

/**
 * A pill-shaped button. When disabled, clicks are ignored and the whole content is drawn at 40%
 * opacity.
 */
@Composable
private fun ViewerAction(icon: IceIconDef, label: String, enabled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .clip(CircleShape)
            .border(1.dp, Ice.line, CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .alpha(if (enabled) 1f else 0.4f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        IceIcon(icon, size = 16.dp, tint = Ice.soft)
        Text(label, color = Ice.text, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

/**
 * One viewer card: the zoomable full image once it can be decoded,
 * otherwise the blurred thumbnail with a download status, error or retry.
 */
@Composable
private fun ViewerPage(item: ViewerItem, onZoomChange: (Boolean) -> Unit, onTap: () -> Unit) {
    // Supplies the client used for the initial download and for retries.
    val core = core()
    val scope = rememberCoroutineScope()
    val a = item.attachment
    // Holds the error text from a download started on this page. It is keyed on the attachment id
    // so it resets when the page shows a different attachment.
    val failed = remember(a.id) { mutableStateOf<String?>(null) }

    // Incoming remote originals are fetched when the page is shown.
    LaunchedEffect(a.id) {
        // Keyed only on a.id, this runs once per attachment shown and not on later state changes.
        // Outgoing attachments and any state other than REMOTE never trigger a fetch. A failure is
        // stored as text instead of escaping the effect.
        if (!item.message.outgoing && a.state == AttachmentState.REMOTE) {
            runCatching { core.client.downloadAttachment(a.id) }
                .onFailure { failed.value = describeError(it) }
        }
    }

    // Prefer the downscaled original; fall back to the blurred thumbnail.
    val image: ImageBitmap? = produceState<ImageBitmap?>(null, a.id, a.state, a.localPath) {
        // Keyed on id, state and localPath, so the decode runs again when a download finishes and
        // changes the state or path. Decoding runs on the IO dispatcher and passes 2048 as maxPx.
        value = withContext(Dispatchers.IO) { decodeFull(a, 2048) }
    }.value
    // Once a full image exists, it replaces the whole placeholder. A blank file name falls back to
    // "Photo" for the description.
    if (image != null) {
        ZoomableImage(image, a.fileName.ifBlank { "Photo" }, onZoomChange = onZoomChange, onTap = onTap)
        return
    }

    // The thumbnail bytes are decoded once per attachment. An empty array, or bytes that fail to
    // decode, give null, and then no background image is drawn.
    val thumb: ImageBitmap? = remember(a.id) {
        a.thumbnail.takeUnless { it.isEmpty() }?.let { decodeUpright(it)?.asImageBitmap() }
    }

    // No image yet: blurred thumbnail with error, retry or progress.
    Box(
        Modifier.fillMaxSize().clickable(interactionSource = null, indication = null, onClick = onTap),
        contentAlignment = Alignment.Center,
    ) {
        // The blur hides the low detail of the thumbnail behind the status pill.
        if (thumb != null) {
            Image(
                thumb,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().blur(12.dp),
            )
        }
        // A dark pill for the status line, drawn over the thumbnail or alone on black.
        Column(
            Modifier
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.6f))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The order of precedence is: an error caught on this page, then a FAILED incoming
            // attachment with a retry action, and otherwise the spinner with the size.
            val fail = failed.value
            when {
                fail != null -> Text(fail, color = Ice.danger, fontSize = 12.sp)
                a.state == AttachmentState.FAILED && !item.message.outgoing ->
                    Text(
                        "Download failed · Tap to retry",
                        color = Ice.danger,
                        fontSize = 12.sp,
                        modifier = Modifier.clickable {
                            // The retry runs in the page's scope. If it fails, the error text is
                            // set, which replaces the retry row on the next recomposition.
                            scope.launch {
                                runCatching { core.client.downloadAttachment(a.id) }
                                    .onFailure { failed.value = describeError(it) }
                            }
                        },
                    )
                else -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Spinner(14.dp)
                        // The attachment's byte size, formatted by fileSize.
                        Text("Downloading · ${fileSize(a.size)}", color = Ice.text, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/**
 * Copies the file at [path] into the gallery through MediaStore under
 * Pictures/Frozen Chat and returns a status message for the user.
 */
suspend fun saveToGallery(context: Context, path: String, a: Attachment): String =
    withContext(Dispatchers.IO) {
        // Below Android 10, it returns the message without writing anything, because RELATIVE_PATH
        // and IS_PENDING need that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return@withContext "Saving pictures needs Android 10 or newer."
        }
        runCatching {
            val resolver = context.contentResolver
            // Uses the last path segment of the stored name. A blank name becomes a
            // timestamp-based .jpg name.
            val name = a.fileName.substringAfterLast('/').ifBlank { "ICE_${System.currentTimeMillis()}.jpg" }
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                // Falls back to JPEG when the attachment carries no content type.
                put(MediaStore.Images.Media.MIME_TYPE, a.contentType.ifBlank { "image/jpeg" })
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Frozen Chat")
                // A pending row is hidden from other apps until the copy completes and the flag is
                // cleared.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            // Targets the primary external volume's image collection.
            val collection = MediaStore.Images.Media.getContentUri("external_primary")
            // A failed insert throws, which runCatching turns into the failure message.
            val uri = resolver.insert(collection, values) ?: throw IllegalStateException("insert")
            try {
                // A null stream throws as well. Both streams are closed by use even if copyTo
                // fails.
                resolver.openOutputStream(uri)?.use { out ->
                    FileInputStream(File(path)).use { input -> input.copyTo(out) }
                } ?: throw IllegalStateException("open")
                // Clearing IS_PENDING publishes the finished picture to the gallery.
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
                "Saved to Pictures/Frozen Chat"
            } catch (e: Exception) {
                resolver.delete(uri, null, null) // never leave a pending row behind
                // Rethrowing after the delete lets runCatching return the failure message.
                throw e
            }
        }.getOrElse { "Couldn't save the picture." }
    }

/**
 * Displayable bitmap of a locally stored attachment, downscaled to
 * [maxPx]; null while it isn't available.
 */
private fun decodeFull(a: Attachment, maxPx: Int): ImageBitmap? {
    // With no local path, there is nothing to decode, so the page keeps showing its placeholder.
    val path = a.localPath ?: return null
    // Only these states count as having a usable file on disk. Any other state gives null, so the
    // thumbnail view stays up.
    val filed = a.state == AttachmentState.LOCAL ||
        a.state == AttachmentState.UPLOADING || a.state == AttachmentState.FAILED
    // Checks that the file exists before decoding. A decode that returns null also yields null.
    return if (filed && File(path).isFile) decodeUpright(path, maxPx, true)?.asImageBitmap() else null
}
