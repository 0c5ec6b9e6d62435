package org.taltanex.chat.ui.chats

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlinx.coroutines.launch
import org.taltanex.chat.core.Attachment
import org.taltanex.chat.core.AttachmentState
import org.taltanex.chat.core.Message
import org.taltanex.chat.core.formatVoiceDuration
import org.taltanex.chat.ui.components.FullScreenDialogWindow
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.Spinner
import org.taltanex.chat.ui.components.decodeUpright
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.theme.Ice

private const val THUMB_PX = 640

/// Whether an attachment is video (vs. a still image) — keyed off the MIME type.
fun isVideo(a: Attachment): Boolean = a.contentType.startsWith("video/")

/// Pull sendable video metadata (duration + a poster frame) off a local file via
/// `MediaMetadataRetriever`. The poster is scaled to ≤640px, JPEG-encoded and
/// written into [dir]. Everything comes back empty on failure — the video still
/// sends, just without a thumbnail or duration.
fun prepareVideoForSending(file: File, dir: File): VideoInfo {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(file.path)
        val durationMs = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull() ?: 0L
        // The sync frame closest to the start of the clip.
        val frame = runCatching {
            // Time is in microseconds, so 0 asks for the sync frame nearest the very start.
            retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        }.getOrNull()
        val poster = frame?.let { original ->
            val longest = max(original.width, original.height)
            val small = if (longest > THUMB_PX) {
                // Worked example: a 1920×1080 frame gives ratio 640/1920 ≈ 0.333, so the result is
                // 640×360. A frame whose longest edge is already ≤640 is kept as is.
                val ratio = THUMB_PX.toFloat() / longest
                Bitmap.createScaledBitmap(
                    original,
                    (original.width * ratio).toInt().coerceAtLeast(1),
                    (original.height * ratio).toInt().coerceAtLeast(1),
                    true,
                )
            } else {
                original
            }
            val dest = File(dir, "thumb-${System.nanoTime()}.jpg")
            // `use` closes the stream even if `compress` throws; that exception then falls through
            // to the outer catch.
            val ok = FileOutputStream(dest).use {
                small.compress(Bitmap.CompressFormat.JPEG, 80, it)
            }
            // Recycle the scaled copy only when it is a separate bitmap; in the no-scale branch it
            // is the same instance as the frame, which is recycled on the next line.
            if (small !== original) small.recycle()
            original.recycle()
            // When `compress` reports false, no poster path is returned, even though the file was
            // opened.
            if (ok) dest.path else null
        }
        // The retriever reports a Long, but `VideoInfo` takes a UInt. Negative values clamp to 0,
        // and anything above 4294967295 ms clamps to that maximum instead of wrapping.
        VideoInfo(
            thumbnailPath = poster,
            durationMs = durationMs.coerceIn(0L, UInt.MAX_VALUE.toLong()).toUInt(),
        )
    } catch (_: Exception) {
        // Any failure, including an unreadable `setDataSource`, yields an empty `VideoInfo` so the
        // caller can still send the file.
        VideoInfo(thumbnailPath = null, durationMs = 0u)
    } finally {
        // The release sits in `finally` so it runs on success and on failure. `runCatching` keeps
        // a failing release from throwing out of `finally` and replacing the value already
        // returned.
        runCatching { retriever.release() }
    }
}

/// A video clip in the transcript: the first-frame thumbnail with a play glyph,
/// a duration / size capsule, and the downloading / expired / uploading / failed
/// treatments.
@Composable
fun VideoBubble(
    a: Attachment,
    outgoing: Boolean,
    onClick: () -> Unit,
) {
    // The poster decodes straight from the in-memory thumbnail — cache it by
    // id and size so recompositions don't redecode.
    val poster = remember(a.id, a.thumbnail.size) {
        // A thumbnail that fails to decode leaves no poster; the tile then shows only its dark
        // backdrop and glyph.
        decodeUpright(a.thumbnail)?.asImageBitmap()
    }
    // Attachment dims drive the bubble box (clamped so an extreme panorama
    // can't make a degenerate tile); fall back to the poster's own aspect,
    // then 16:9.
    val aspect = when {
        a.width > 0u && a.height > 0u -> a.width.toFloat() / a.height.toFloat()
        poster != null -> poster.width.toFloat() / poster.height.toFloat()
        else -> 16f / 9f
    }.coerceIn(0.5f, 2f)
    // A failed incoming clip stays tappable so the viewer can retry the download. A failed
    // outgoing clip, and downloading or expired clips, ignore taps.
    val tappable = when (a.state) {
        AttachmentState.REMOTE, AttachmentState.LOCAL, AttachmentState.UPLOADING -> true
        AttachmentState.FAILED -> !outgoing
        else -> false
    }

    Box(
        modifier = Modifier
            .widthIn(max = 240.dp)
            .fillMaxWidth()
            .aspectRatio(aspect, matchHeightConstraintsFirst = false)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(enabled = tappable, onClick = onClick)
            .semantics { contentDescription = "Video" },
        contentAlignment = Alignment.Center,
    ) {
        if (poster != null) {
            Image(
                bitmap = poster,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Play glyph — or the download/expiry treatment when not yet playable.
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(Color.Black.copy(alpha = 0.55f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            when (a.state) {
                AttachmentState.DOWNLOADING -> Spinner(size = 18.dp)
                AttachmentState.EXPIRED -> Text("Expired", color = Ice.dim, fontSize = 10.sp)
                else -> IceIcon(
                    VoiceIcons.play,
                    size = 22.dp,
                    tint = Color.White,
                    strokeWidth = 2f,
                )
            }
        }

        // Duration, size (if not yet downloaded) and upload status capsule.
        val badge = buildList {
            if (a.durationMs > 0u) add(formatVoiceDuration(a.durationMs))
            // Size is shown only for incoming clips whose bytes are not local yet.
            if (!outgoing && a.state == AttachmentState.REMOTE) add(fileSize(a.size))
            if (outgoing && a.state == AttachmentState.UPLOADING) add("Uploading…")
            if (outgoing && a.state == AttachmentState.FAILED) add("Upload failed")
        }.joinToString(" · ")
        // With no duration and no status, the list is empty and the capsule is omitted instead of
        // drawing an empty pill.
        if (badge.isNotEmpty()) {
            Text(
                badge,
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 15.sp,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
    }
}

/// The Android video surface: media3's `PlayerView` embedded in Compose, with
/// its stock transport minus the next / previous / fast-forward / rewind buttons.
@Composable
fun VideoSurface(
    player: ExoPlayer,
    modifier: Modifier = Modifier,
    controls: Boolean = true,
) {
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            PlayerView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                this.player = player
                useController = controls
                setShowNextButton(false)
                setShowPreviousButton(false)
                setShowFastForwardButton(false)
                setShowRewindButton(false)
                // Black shutter, so the surface stays black until the first frame renders.
                setShutterBackgroundColor(0xFF000000.toInt())
                // The transport hides after 2.5s without interaction.
                controllerShowTimeoutMs = 2500
            }
        },
        // Detach the player when the view is released.
        onRelease = { view -> view.player = null },
    )
}

/// Build, prepare, and own a media3 [ExoPlayer] for a local clip. Releases it
/// and detaches the [onEnded] callback on dispose. The player is created once
/// per [path] — `remember` keys on it.
@Composable
fun rememberVideoPlayer(
    path: String,
    autoPlay: Boolean = true,
    onEnded: () -> Unit = {},
): ExoPlayer {
    val context = LocalContext.current
    // The listener is added once per player. Reading through this state lets it call the newest
    // `onEnded` without being re-registered on every recomposition.
    val endedRef = rememberUpdatedState(onEnded)
    // A new path builds a new player. `DisposableEffect(player)` then releases the previous one.
    val player = remember(path) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.fromFile(File(path))))
            repeatMode = Player.REPEAT_MODE_OFF
            playWhenReady = autoPlay
            prepare()
        }
    }
    // One listener per player, calling the latest ended-callback; plus a
    // collector that pauses the clip whenever a call is active.
    val core = core()
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) endedRef.value.invoke()
            }
        }
        player.addListener(listener)
        // The listener is removed before `release()`, so the ended callback cannot fire on a
        // player being torn down.
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    // Restarted per player and cancelled with it. Any non-null call state pauses playback; nothing
    // here resumes it.
    LaunchedEffect(player) {
        core.calls.state.collect { incall ->
            if (incall != null) player.pause()
        }
    }
    return player
}

/// Full-screen in-app video player. For a received clip that is remote or
/// failed, showing the viewer kicks off `downloadAttachment` (errors surface
/// inline); playback only mounts once `localPath` is set.
@Composable
fun VideoViewer(
    message: Message,
    attachment: Attachment,
    peerName: String,
    onClose: () -> Unit,
) {
    val core = core()
    val scope = rememberCoroutineScope()
    // Download error for this clip; reset when the attachment changes.
    val downloadError = remember(attachment.id) { mutableStateOf<String?>(null) }

    // Keyed on the id only, so state changes during the download do not start a second request.
    // Outgoing clips are never downloaded here.
    LaunchedEffect(attachment.id) {
        if (!message.outgoing &&
            (attachment.state == AttachmentState.REMOTE ||
                attachment.state == AttachmentState.FAILED)
        ) {
            runCatching { core.client.downloadAttachment(attachment.id) }
                .onFailure { downloadError.value = describeError(it) }
        }
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false, // edge-to-edge media, player draws under the bars
        ),
    ) {
        FullScreenDialogWindow()

        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
            // Mount the player only once the bytes are local: incoming clips
            // need the LOCAL state, outgoing ones play from their own path.
            val played = attachment.localPath
                .takeIf { it != null && (attachment.state == AttachmentState.LOCAL || message.outgoing) }
            // A path can be set while the file is gone; that case falls through to the status pill
            // instead of building a player for a missing file.
            if (played != null && File(played).exists()) {
                // The player lives only while this branch is composed. Leaving it disposes the
                // effect and releases the player.
                val player = rememberVideoPlayer(played)
                VideoSurface(player, modifier = Modifier.fillMaxSize())
            } else {
                // Not playable yet: a pill shows the attachment's state.
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.6f))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    val error = downloadError.value
                    // Order matters: expiry wins over a recorded error, and an error wins over the
                    // retry prompt.
                    when {
                        attachment.state == AttachmentState.EXPIRED ->
                            Text("This video expired.", color = Ice.dim, fontSize = 12.sp)
                        error != null ->
                            Text(error, color = Ice.danger, fontSize = 12.sp)
                        attachment.state == AttachmentState.FAILED && !message.outgoing ->
                            Text(
                                "Download failed · Tap to retry",
                                color = Ice.danger,
                                fontSize = 12.sp,
                                modifier = Modifier.clickable {
                                    // Retry the download; a failure shows its cause here.
                                    scope.launch {
                                        runCatching { core.client.downloadAttachment(attachment.id) }
                                            .onFailure { downloadError.value = describeError(it) }
                                    }
                                },
                            )
                        else -> Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // This branch covers every other state, including an incoming clip
                            // that is still downloading.
                            Spinner(size = 14.dp)
                            Text(
                                "Decrypting · ${fileSize(attachment.size)}",
                                color = Ice.text,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }

            ViewerTopBar(
                title = if (message.outgoing) "You" else peerName,
                subtitle = "${dayLabel(message.sentAt.toLong())} · ${clockTime(message.sentAt.toLong())}",
                onClose = onClose,
            )
        }
    }
}

/// Translucent top bar for full-screen viewers: a close button, a one-line
/// title with an optional subtitle, and an optional trailing badge.
@Composable
fun ViewerTopBar(
    title: String,
    subtitle: String?,
    onClose: () -> Unit,
    badge: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.55f))
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            Modifier
                .clip(CircleShape)
                .clickable(onClick = onClose)
                .padding(12.dp)
                .semantics { contentDescription = "Close" },
        ) {
            IceIcon(IceIcons.back, size = 20.dp, tint = Color.White)
        }
        // The text column takes the leftover width. This lets the title ellipsize and keeps the
        // badge at the trailing edge.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            subtitle?.let {
                Text(
                    it,
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                )
            }
        }
        if (badge != null) {
            Box(Modifier.padding(end = 8.dp)) { badge() }
        }
    }
}
