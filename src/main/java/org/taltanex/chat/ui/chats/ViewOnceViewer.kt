/*
 * Shows a view-once message full screen inside a screenshot-blocking dialog. The outer composable
 * asks the client to decrypt the body to a local file path on an IO thread, keeps the path or an
 * error in state keyed on the message id, and routes to a photo, a video or a voice-note sheet.
 * The screen guard is held from the effect's start to its disposal, and the client is told to
 * close the message once opening has completed, whichever of opening and disposal finishes last.
 * The voice sheet drives a local VoicePlayer: it starts when the path arrives, polls the position
 * every 50 ms while playing, and closes the viewer when the note finishes. The sheet's layout is
 * stateless so the previews can render it with fixed values.
 */
package org.taltanex.chat.ui.chats

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.taltanex.chat.core.Message
import org.taltanex.chat.ui.components.FullScreenDialogWindow
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.Spinner
import org.taltanex.chat.ui.components.ZoomableImage
import org.taltanex.chat.ui.components.iceGlow
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.IceAppearance
import org.taltanex.chat.ui.theme.IceChatTheme
import org.taltanex.chat.ui.theme.IcePalettes

/**
 * Full-screen, screenshot-protected viewer for a view-once message: photo, video, or a bottom sheet for
 * voice notes. Once the body has been opened, the message is closed on the client when the viewer goes away.
 */
@Composable
fun ViewOnceViewer(
    m: Message,
    peerName: String,
    onClose: () -> Unit,
) {
    val core = core()
    // Only the first attachment is looked at; its fields choose the voice, video or photo branch
    // below.
    val a = m.attachments.firstOrNull()
    // Both states are remembered per message id, so switching to another message starts again from
    // the spinner with no path or error.
    var path by remember(m.id) { mutableStateOf<String?>(null) }
    var failed by remember(m.id) { mutableStateOf<String?>(null) }

    // Keyed on the message id: a new id disposes the old effect, which closes the old message and
    // releases the guard, before opening the new one.
    DisposableEffect(m.id) {
        SecureScreen.acquire()
        // These flags are shared between the launched coroutine and onDispose; both run on the
        // main thread, so each sees the other's writes in order.
        var disposed = false
        var opened = false
        // Runs on its own scope so the close still goes out after the dialog is gone.
        fun close() = CoroutineScope(Dispatchers.Default).launch {
            // Failures of the close call are swallowed, so disposal never throws because of it.
            runCatching { core.client.closeViewOnce(m.id) }
        }
        // A standalone scope rather than a composition scope, so decryption keeps running after
        // disposal and can still trigger the close below.
        CoroutineScope(Dispatchers.Main).launch {
            val p = withContext(Dispatchers.IO) {
                // runCatching turns a thrown decrypt error into a Result, which becomes the
                // on-screen error text further down.
                runCatching { core.client.openViewOnce(m.id) }
            }
            // Set even when opening failed, so a close is still sent for an attempted open.
            opened = true
            if (disposed) {
                close() // closed before decrypt finished → nothing to render
                return@launch
            }
            p.onSuccess { path = it }
                .onFailure { failed = it.message ?: "the view-once body could not be decrypted" }
        }
        // Two orders are covered. If disposal comes first, opened is false here and the coroutine
        // sends the close when it resumes. If decryption finished first, opened is true and the
        // close is sent here.
        onDispose {
            disposed = true
            if (opened) close()
            SecureScreen.release()
        }
    }
    // The check is false when there is no attachment, so that case uses the full-screen branch.
    val voice = a?.voice == true
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            decorFitsSystemWindows = false,
            usePlatformDefaultWidth = false,
            securePolicy = SecureFlagPolicy.SecureOn,
        ),
    ) {
        FullScreenDialogWindow()
        // The repeated null check lets the compiler smart-cast a for the attachment fields used
        // below.
        if (voice && a != null) {
            // A dimmed scrim that closes the viewer on tap, with no ripple. The sheet itself
            // swallows taps, so only taps outside it reach this handler.
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f))
                    .clickable(interactionSource = null, indication = null, onClick = onClose),
                Alignment.BottomCenter,
            ) {
                ViewOnceVoiceSheet(
                    id = m.id,
                    path = path,
                    error = failed,
                    durationMs = a.durationMs.toLong(),
                    waveform = a.waveform,
                    peerName = if (m.outgoing) "You" else peerName,
                    onClose = onClose,
                )
            }
        } else {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                // The error takes precedence over a path. With neither one set, the decrypting
                // spinner shows.
                when {
                    failed != null -> ViewOnceMessage(failed!!, Modifier.align(Alignment.Center))
                    path != null && (a != null) -> {
                        val p = path!!
                        if (a.contentType.startsWith("video/")) {
                            // The player closes the viewer when the video ends, so the video plays
                            // through once.
                            VideoSurface(rememberVideoPlayer(p, onEnded = onClose), Modifier.fillMaxSize())
                        } else {
                            ViewOncePhoto(p)
                        }
                    }
                    else -> Row(Modifier.align(Alignment.Center), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Spinner(14.dp)
                        Text("Decrypting…", color = Color.White, fontSize = 12.sp)
                    }
                }
                // Drawn after the content so the bar sits on top of the photo or video.
                ViewerTopBar(if (m.outgoing) "You" else peerName, "View once · " + clockTime(m.sentAt.toLong()), onClose) {}
            }
        }
    }
}

@Composable
private fun ViewOncePhoto(path: String) {
    // Re-keyed on path. The value stays null until decoding ends. A null or failed decode leaves
    // it null, and only the black background shows.
    val img = produceState<ImageBitmap?>(null, path) {
        value = withContext(Dispatchers.IO) {
            runCatching { BitmapFactory.decodeFile(path)?.asImageBitmap() }.getOrNull()
        }
    }
    img.value?.let { ZoomableImage(it, "View-once photo") }
}

/**
 * Error pill in the danger colour, centred by the caller's modifier.
 */
@Composable
private fun ViewOnceMessage(text: String, modifier: Modifier = Modifier) =
    Text(
        text,
        modifier = modifier
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.6f))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        color = Ice.danger,
        fontSize = 12.sp,
    )

/**
 * Bottom-docked sheet that plays a view-once voice note once with a local [VoicePlayer], starting as soon
 * as the decrypted [path] is available.
 */
@Composable
private fun ViewOnceVoiceSheet(
    id: Long,
    path: String?,
    error: String?,
    durationMs: Long,
    waveform: ByteArray,
    peerName: String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One player per sheet instance. It is tied to this composition's scope and released in the
    // effect below.
    val voice = remember { VoicePlayer(context, null, scope) }

    DisposableEffect(voice) {
        // Play once, never advance to another note.
        voice.autoNext = false
        // The note reached its end: close the viewer.
        voice.onFinished = { onClose() }
        onDispose { voice.release() }
    }
    // `path` arrives asynchronously once decryption finishes, so this re-runs when it lands.
    LaunchedEffect(path) {
        // A null path is skipped. When decryption fills it in, the effect re-runs and starts
        // playback with the attachment's duration.
        if (path != null) voice.play(id, path, durationMs)
    }

    // Follow the call state so a live call can interrupt playback.
    val core = core()
    LaunchedEffect(voice) {
        // Collection lasts as long as the sheet is composed and stops when the effect's coroutine
        // is cancelled.
        core.calls.state.collect(VoicePlayerPauser(voice))
    }

    // Position clock: ticks every 50 ms while playing, plus one final tick so the clock settles.
    LaunchedEffect(voice.playing) {
        while (voice.playing) {
            voice.tick()
            delay(50)
        }
        voice.tick()
    }

    // The bars depend only on the waveform, so they aren't rebuilt on every position tick.
    val bars = remember(waveform.size) { displayBars(voiceBars(waveform), id) }
    // The player's own duration is preferred once it is positive. Otherwise the attachment
    // metadata is used, for example 0 from the player and 12000 from metadata gives 12000.
    val totalMs = voice.durationMs.takeIf { it > 0 } ?: durationMs
    val hasDuration = totalMs > 0
    // For example, position 3000 of 12000 gives 0.25. The value is clamped to 0..1, and it is 0
    // when no duration is known, which avoids dividing by zero.
    val frac = if (hasDuration) (voice.positionMs.toFloat() / totalMs).coerceIn(0f, 1f) else 0f
    // Loading means neither a path nor an error has arrived yet. It disables play and seek in the
    // layout.
    val loading = path == null && error == null
    ViewOnceVoiceSheetLayout(
        peerName = peerName,
        bars = bars,
        progress = frac,
        playing = voice.playing,
        loading = loading,
        error = error,
        // Countdown: total − elapsed.
        remaining = voiceClock(totalMs - voice.positionMs),
        onPlay = {
            if (voice.playing) voice.pause() else voice.resume()
        },
        onSeek = { f -> if (path != null) voice.seekFraction(f) },
        onClose = onClose,
    )
}

/** Stateless layout of the voice sheet; also rendered by the previews. */
@Composable
fun ViewOnceVoiceSheetLayout(
    peerName: String,
    bars: FloatArray,
    progress: Float,
    playing: Boolean,
    loading: Boolean,
    error: String?,
    remaining: String,
    onPlay: () -> Unit,
    onSeek: (Float) -> Unit,
    onClose: () -> Unit,
) {
    // Only the top corners are rounded, because the sheet is docked to the bottom edge.
    val shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
    // The modifier order matters: the glow comes before the clip so it is not cut off, and the
    // navigation-bar padding comes after the background so the card colour extends under the
    // system bar.
    Column(
        Modifier
            .fillMaxWidth()
            .iceGlow(shape, Ice.glowSoft, blur = 30.dp)
            .clip(shape)
            .background(Ice.card)
            .border(1.dp, Ice.line, shape)
            .clickable(interactionSource = null, indication = null, onClick = {}) // keep a tap on the sheet from falling through to the scrim's close
            .navigationBarsPadding()
            .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Grab-handle bar. It is only visual, and no drag handling is attached.
        Box(Modifier.size(36.dp, 4.dp).clip(CircleShape).background(Ice.dim.copy(alpha = 0.4f)))

        Row(
            Modifier.fillMaxWidth().padding(top = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            ViewOnceIcon(false, size = 26.dp, color = Ice.accent)
            Column(Modifier.weight(1f)) {
                Text("Voice message", color = Ice.text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 20.sp)
                Text(peerName, color = Ice.dim, fontSize = 12.sp, lineHeight = 16.sp, maxLines = 1)
            }
            // Chip marking the note as single-play.
            Text(
                "Plays once",
                Modifier
                    .clip(CircleShape)
                    .background(Ice.accent.copy(alpha = 0.14f))
                    .border(1.dp, Ice.accent.copy(alpha = 0.45f), CircleShape)
                    .padding(horizontal = 10.dp, vertical = 3.dp),
                color = Ice.soft,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 15.sp,
            )
            // Explicit close control, in addition to tapping the scrim.
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable(role = Role.Button, onClick = onClose)
                    .semantics { contentDescription = "Close" },
                contentAlignment = Alignment.Center,
            ) {
                IceIcon(IceIcons.close, size = 12.dp, tint = Ice.dim)
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(top = 22.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Accent-filled round play/pause button; glows while playing.
            Box(
                Modifier
                    .size(64.dp)
                    .iceGlow(CircleShape, enabled = playing)
                    .clip(CircleShape)
                    .background(Ice.accent)
                    .clickable(enabled = !loading && error == null, role = Role.Button, onClick = onPlay)
                    .semantics { contentDescription = if (playing) "Pause" else "Play" },
                contentAlignment = Alignment.Center,
            ) {
                // The spinner takes precedence over the pause icon, and the play icon shows
                // otherwise.
                when {
                    loading -> Spinner(22.dp, color = Ice.onAccent)
                    playing -> IceIcon(VoiceIcons.pause, size = 24.dp, tint = Ice.onAccent)
                    // Nudged right so the triangle looks centred in the circle.
                    else -> IceIcon(VoiceIcons.play, Modifier.padding(start = 2.dp), size = 26.dp, tint = Ice.onAccent)
                }
            }

            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                VoiceWaveformBars(
                    bars = bars,
                    progress = progress,
                    modifier = Modifier.fillMaxWidth().height(40.dp),
                    onSeek = if (loading) null else onSeek,
                )
                // Time remaining, or the decrypting caption while the body is still loading.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The weight pushes the "left" label to the row's end.
                    Text(
                        if (loading) "Decrypting…" else remaining,
                        Modifier.weight(1f),
                        color = Ice.text,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 18.sp,
                    )
                    Text("left", color = Ice.dim, fontSize = 11.sp, lineHeight = 15.sp)
                }
            }
        }

        // The error appears below the controls, in addition to the disabled play button.
        error?.let {
            Text(
                it,
                Modifier.padding(top = 12.dp),
                color = Ice.danger,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }

        // A fixed notice, shown in every state of the sheet.
        Text(
            "It's gone once it has played or you close this. Screenshots and recording are blocked.",
            Modifier.fillMaxWidth().padding(top = 18.dp),
            color = Ice.dim,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }
}

// ── Previews ─────────────────────────────────────────────────────────────────

@Preview
@Composable
internal fun ViewOnceVoiceSample() {
    // Synthetic waveform: the sine is mapped to 0..1, then scaled to 30..230. For example, i = 0
    // gives 130, which toByte wraps to −126.
    val wave = ByteArray(100) { i -> ((sin(i / 3.0) * 0.5 + 0.5) * 200 + 30).toInt().toByte() }
    // Fixed width so the preview has a phone-like size without a device frame.
    Box(Modifier.width(380.dp)) {
        ViewOnceVoiceSheetLayout(
            peerName = "Alice",
            bars = displayBars(voiceBars(wave), 1L),
            progress = 0.4f,
            playing = true,
            loading = false,
            error = null,
            remaining = "0:07",
            onPlay = {},
            onSeek = {},
            onClose = {},
        )
    }
}

/**
 * The same sample rendered under the ice palette.
 */
@Preview
@Composable
private fun ViewOnceVoiceDarkPreview() = IceChatTheme(IceAppearance(IcePalettes.ice)) {
    ViewOnceVoiceSample()
}

/**
 * The same sample rendered under the glacier palette, for comparing the two themes.
 */
@Preview
@Composable
private fun ViewOnceVoiceGlacierPreview() = IceChatTheme(IceAppearance(IcePalettes.glacier)) {
    ViewOnceVoiceSample()
}
