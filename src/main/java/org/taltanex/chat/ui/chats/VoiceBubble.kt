package org.taltanex.chat.ui.chats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.taltanex.chat.core.Attachment
import org.taltanex.chat.core.AttachmentState
import org.taltanex.chat.core.formatVoiceDuration
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.components.BubbleStatus
import org.taltanex.chat.ui.components.ChatBubble
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.Spinner
import androidx.compose.ui.tooling.preview.Preview
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.IceAppearance
import org.taltanex.chat.ui.theme.IceChatTheme
import org.taltanex.chat.ui.theme.IcePalettes

/** Renders a voice note: play/pause button, waveform bars with a progress overlay, and a time badge.
 *
 *  A note is playable in-app once it has a local path and is either local, uploading or outgoing;
 *  an incoming note that is remote or failed is downloaded on tap instead.
 *
 *  While this note is the active one in the player, the badge shows the remaining time and the
 *  bars up to the playhead use the accent colour; otherwise the badge shows the total duration.
 *  Incoming notes that have not been played yet carry a dot, and the active note offers a
 *  playback-speed chip. */
@Composable
fun VoiceNote(a: Attachment, outgoing: Boolean, modifier: Modifier = Modifier) {
    val player = LocalVoicePlayer.current
    val core = core()
    val scope = rememberCoroutineScope()
    val isCurrent = player?.current == a.id
    val playing = isCurrent && player?.playing == true
    // Prefer the player's own duration once it reports one; otherwise fall back to the
    // attachment's stored length, so a note that is not active still shows its full length.
    val total = if (isCurrent && player != null && player.durationMs > 0) player.durationMs else a.durationMs.toLong()
    // Playhead as a fraction of the total, clamped so the overlay never runs past either end. For
    // example, 4500 ms of 9000 ms gives 0.5.
    val progress = if (isCurrent && player != null && total > 0) {
        (player.positionMs.toFloat() / total).coerceIn(0f, 1f)
    } else 0f
    // Outgoing notes count as playable whenever a local file exists, whatever their state;
    // incoming ones also need LOCAL or UPLOADING.
    val ready = a.localPath != null && (a.state == AttachmentState.LOCAL || a.state == AttachmentState.UPLOADING || outgoing)
    // Keyed on the id and the waveform length only, so new samples of the same length keep the
    // cached bars.
    val bars = remember(a.id, a.waveform.size) { displayBars(voiceBars(a.waveform), a.id) }
    // Spinner while downloading; otherwise play/pause.
    val busy = !ready && a.state == AttachmentState.DOWNLOADING
    // Matches the download branch of onPlay, but only when the note is not ready, so the icon and
    // the click agree.
    val needsDownload = !ready && !outgoing && (a.state == AttachmentState.REMOTE || a.state == AttachmentState.FAILED)
    val expired = a.state == AttachmentState.EXPIRED
    // Active → remaining time; inactive → the total duration.
    val time = when {
        // Remaining time counts down from the total. For example, a total of 12000 ms at position
        // 4000 ms shows the clock for 8000 ms.
        isCurrent && total > 0 -> voiceClock(total - (player?.positionMs ?: 0L))
        a.durationMs > 0u -> formatVoiceDuration(a.durationMs)
        else -> "0:00"
    }
    // Incoming notes that have not been played yet show a dot.
    val unplayed = !outgoing && a.playedAt == null
    // The speed chip is only offered while this note is the active one.
    val speed = if (isCurrent) player?.speed else null
    VoiceNoteLayout(
        bars = bars,
        progress = progress,
        playing = playing,
        time = time,
        busy = busy,
        needsDownload = needsDownload,
        expired = expired,
        unplayed = unplayed,
        speed = speed,
        onPlay = {
            if (ready && player != null) {
                // With no player provided, a ready note does nothing on tap. An unready incoming
                // note falls through to the download branch.
                player.toggle(a, outgoing)
            } else if (!outgoing && (a.state == AttachmentState.REMOTE || a.state == AttachmentState.FAILED)) {
                // Fetch the attachment; failures are ignored here.
                scope.launch { runCatching { core.client.downloadAttachment(a.id) } }
            }
        },
        onSeek = { frac -> if (ready && player != null) player.seek(a, outgoing, frac) },
        onSpeed = { player?.cycleSpeed() },
        modifier = modifier,
    )
}

/** Bubble-content layout for a voice note (play button + waveform + time). [VoiceNote] wires
 *  the bars/progress from the attachment and player state. */
@Composable
fun VoiceNoteLayout(
    bars: FloatArray,
    progress: Float,
    playing: Boolean,
    time: String,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    needsDownload: Boolean = false,
    expired: Boolean = false,
    unplayed: Boolean = false,
    speed: Float? = null,
    onPlay: () -> Unit = {},
    onSeek: ((Float) -> Unit)? = null,
    onSpeed: () -> Unit = {},
) {
    Row(
        // Fixed 200–260dp width envelope.
        modifier.widthIn(min = 200.dp, max = 260.dp).fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Circle button: spinner while fetching, download icon, pause while playing, else play.
        Box(
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .clickable(enabled = !expired && !busy, role = Role.Button, onClick = onPlay)
                .semantics(mergeDescendants = false) {
                    // Download takes precedence over pause, mirroring the icon order below.
                    contentDescription = when {
                        needsDownload -> "Download voice message"
                        playing -> "Pause voice message"
                        else -> "Play voice message"
                    }
                },
            Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(if (expired) Ice.highlight.copy(alpha = 0.08f) else Ice.accent),
                Alignment.Center,
            ) {
                // Order matters: a busy note shows the spinner even if other flags are set.
                when {
                    busy -> Spinner(16.dp, color = Ice.onAccent)
                    needsDownload -> IceIcon(IceIcons.download, size = 18.dp, tint = Ice.onAccent)
                    playing -> IceIcon(VoiceIcons.pause, size = 16.dp, tint = Ice.onAccent)
                    // Play icon with a small optical offset.
                    else -> IceIcon(
                        VoiceIcons.play,
                        size = 18.dp,
                        tint = if (expired) Ice.dim else Ice.onAccent,
                        modifier = Modifier.padding(start = 2.dp),
                    )
                }
            }
        }
        // Waveform on top; time, unplayed dot and speed chip on the line below.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
            // Expired notes get no seek handler and dimmed bars.
            VoiceWaveformBars(
                bars = bars,
                progress = progress,
                modifier = Modifier.fillMaxWidth().height(30.dp),
                onSeek = if (expired) null else onSeek,
                dim = expired,
            )
            Row(
                Modifier.height(20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Expired notes show a fixed label instead of the time.
                Text(
                    if (expired) "Expired" else time,
                    color = if (playing) Ice.soft else Ice.dim,
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The dot is suppressed on expired notes even if they were never played.
                if (unplayed && !expired) {
                    Box(
                        Modifier
                            .size(7.dp)
                            .background(Ice.accent, CircleShape)
                            .semantics(mergeDescendants = false) { contentDescription = "Not played yet" },
                    )
                }
                // Flexible spacer that pushes the speed chip to the row's end.
                Box(Modifier.weight(1f))
                if (speed != null) {
                    SpeedChip(speed, onClick = onSpeed)
                }
            }
        }
    }
}

/** Waveform bars: each bar is a rounded pill, accent-coloured up to the playhead and dim
 *  beyond. Tapping or dragging maps the x position to a playback fraction; read-only when
 *  `onSeek` is null. */
@Composable
fun VoiceWaveformBars(
    bars: FloatArray,
    progress: Float,
    modifier: Modifier = Modifier,
    onSeek: ((Float) -> Unit)? = null,
    dim: Boolean = false,
) {
    val played = Ice.accent
    val rest = Ice.text.copy(alpha = if (dim) 0.15f else 0.32f)
    // Holds the finger position during a drag so the bars follow it. The player is only told on
    // drag end, and a cancelled drag discards it.
    var dragFrac by remember { mutableStateOf<Float?>(null) }
    val shown = dragFrac ?: progress
    // Gesture handlers are attached only when seeking is wired.
    val seekMod = if (onSeek == null) Modifier else Modifier
        .pointerInput(onSeek) {
            // Tap x divided by width gives the fraction. For example, a tap at 60 px on a 240 px
            // strip seeks to 0.25.
            detectTapGestures { offset -> onSeek((offset.x / size.width).coerceIn(0f, 1f)) }
        }
        .pointerInput(onSeek) {
            // Both handlers are keyed on onSeek, so a different callback restarts gesture
            // detection. Each drag change is consumed so other pointer handlers see it as used.
            detectHorizontalDragGestures(
                onDragStart = { offset -> dragFrac = (offset.x / size.width).coerceIn(0f, 1f) },
                onDragEnd = {
                    dragFrac?.let { onSeek(it) }
                    dragFrac = null
                },
                onDragCancel = { dragFrac = null },
                onHorizontalDrag = { change, _ ->
                    change.consume()
                    dragFrac = (change.position.x / size.width).coerceIn(0f, 1f)
                },
            )
        }
        .semantics(mergeDescendants = false) { contentDescription = "Seek" }
    Canvas(modifier.then(seekMod)) {
        // At least 1 so an empty bar array does not divide by zero; forEach then draws nothing.
        val n = bars.size.coerceAtLeast(1)
        val slot = size.width / n
        // Bar width is 58% of its slot, clamped to 2–3.5 dp but never wider than the slot. For
        // example, with a 4 px slot at 2× density, 2.32 px rises to 4 px and stays at 4 px.
        val barW = (slot * 0.58f).coerceIn(2.dp.toPx(), 3.5.dp.toPx()).coerceAtMost(slot)
        // Floor of 22% of height, and at least twice the bar width so the rounded ends still form
        // a pill.
        val minH = (size.height * 0.22f).coerceAtLeast(barW * 2f)
        bars.forEachIndexed { i, amp ->
            val h = (size.height * amp).coerceIn(minH, size.height)
            val x = i * slot + (slot - barW) / 2f
            // A bar lights once the playhead passes its centre. For example, with 40 bars, bar 9
            // lights at 0.2375.
            val frac = (i + 0.5f) / n
            val color = if (frac <= shown) played else rest
            drawRoundRect(
                color = color,
                topLeft = Offset(x, (size.height - h) / 2f),
                size = Size(barW, h),
                cornerRadius = CornerRadius(barW / 2f),
            )
        }
    }
}

/** Playback-speed control: a click invokes [onClick] (the player cycles 1× → 1.5× → 2×).
 *  Rendered as a bordered capsule on the note's bottom row. */
@Composable
private fun SpeedChip(speed: Float, onClick: () -> Unit) {
    // Only exact 1.5 and 2 get their own label; any other speed reads as 1×.
    val label = when (speed) { 1.5f -> "1.5×"; 2f -> "2×"; else -> "1×" }
    Text(
        text = label,
        color = Ice.soft,
        fontSize = 11.sp,
        lineHeight = 15.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(CircleShape)
            .background(Ice.highlight.copy(alpha = 0.10f))
            .border(1.dp, Ice.line, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 1.dp)
            .semantics(mergeDescendants = false) { contentDescription = "Playback speed $label" },
    )
}

/**
 * Samples cover a playing note with a speed chip, an unplayed incoming note, a flat waveform, an
 * expired note, and a busy note with no bars.
 */
@Preview
@Composable
fun VoiceNoteSample() {
    // Synthetic 100-sample sine wave.
    val wave = ByteArray(100) { i -> (((kotlin.math.sin(i / 4.0) * 0.5 + 0.5) * 220) + 20).toInt().toByte() }
    // All-zero samples for a flat waveform.
    val flat = displayBars(voiceBars(ByteArray(100)), 3L)
    Column(Modifier.width(340.dp).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ChatBubble(true, "09:41", status = BubbleStatus.Read) {
            VoiceNoteLayout(displayBars(voiceBars(wave), 1L), 0.35f, true, "0:08", speed = 1.5f)
        }
        ChatBubble(false, "09:42") {
            VoiceNoteLayout(displayBars(voiceBars(wave), 2L), 0f, false, "0:12", unplayed = true)
        }
        ChatBubble(false, "09:43") {
            VoiceNoteLayout(flat, 0f, false, "0:03")
        }
        ChatBubble(false, "09:44") {
            VoiceNoteLayout(FloatArray(32) { 0f }, 0f, false, "--:--", expired = true)
        }
        // An empty bar array shows the button spinner with a blank waveform.
        ChatBubble(false, "09:45") { VoiceNoteLayout(FloatArray(0), 0f, false, "--:--", busy = true) }
    }
}

@Preview
@Composable
private fun VoiceNoteDarkPreview() { IceChatTheme(IceAppearance(IcePalettes.ice)) { VoiceNoteSample() } }

@Preview
@Composable
private fun VoiceNoteGlacierPreview() { IceChatTheme(IceAppearance(IcePalettes.glacier)) { VoiceNoteSample() } }
