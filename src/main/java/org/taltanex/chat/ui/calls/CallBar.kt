package org.taltanex.chat.ui.calls

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.delay
import org.taltanex.chat.call.CallManager
import org.taltanex.chat.call.CallPhase
import org.taltanex.chat.call.CallUi
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.components.Avatar
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.iceGlow
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.IceAppearance
import org.taltanex.chat.ui.theme.IceChatTheme
import org.taltanex.chat.ui.theme.IcePalettes
import org.taltanex.chat.ui.theme.iceFont
import org.webrtc.VideoTrack
import kotlin.math.roundToInt

/** Height of the ongoing-call bar, not counting the status bar inset. */
val CallBarHeight = 44.dp

/** Ongoing-call bar: a 44dp bar with a state dot, the callee name and status
 *  (live duration in tabular digits once connected), a video indicator when
 *  relevant, then a mute toggle (neutral → red when muted) and a red round
 *  hangup button. Surface fill under a 22%→6% tint gradient and a 1dp bottom
 *  hairline. Tapping the body calls [onOpen] unless the call has ended.
 *
 *  Dot colour: Ended → dim; Connected → success; Reconnecting → danger;
 *  otherwise accent. The dot pulses until the call ends. The mute toggle is
 *  hidden for incoming and ended calls; the hangup button for ended calls.
 *
 *  Live duration uses a repeating 1 s clock. Controller-free so previews
 *  drive it with canned [CallUi] values. */
@Composable
fun OngoingCallBar(
    call: CallUi,
    onOpen: () -> Unit,
    onToggleMute: () -> Unit,
    onHangup: () -> Unit,
    modifier: Modifier = Modifier,
    nowMs: Long = rememberCallClock(call),
) {
    val labelText = callBarText(call, nowMs)
    val connected = call.phase == CallPhase.Connected
    val ended = call.phase == CallPhase.Ended
    val reconnecting = call.phase == CallPhase.Reconnecting

    val dotColor = when {
        ended -> Ice.dim
        connected -> Ice.success
        reconnecting -> Ice.danger
        else -> Ice.accent
    }
    val line = Ice.line
    // Reconnecting has no case here, so the gradient stays accent while the dot turns danger.
    val accentTint = when {
        ended -> Ice.dim
        connected -> Ice.success
        else -> Ice.accent
    }

    // Background, hairline and click are applied before statusBarsPadding, so they also cover the
    // status bar inset. The total height is the inset plus CallBarHeight.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Ice.surface)
            .background(
                Brush.horizontalGradient(
                    listOf(accentTint.copy(alpha = 0.22f), accentTint.copy(alpha = 0.06f))
                )
            )
            .drawBehind {
                // 1dp bottom hairline (line token).
                drawRect(
                    color = line,
                    topLeft = Offset(0f, size.height - 1.dp.toPx()),
                    size = Size(size.width, 1.dp.toPx()),
                )
            }
            .clickable(enabled = !ended, role = Role.Button, onClick = onOpen)
            .statusBarsPadding()
            .height(CallBarHeight)
            .padding(start = 12.dp, end = 8.dp)
            .semantics {
                // The "Return to the call" hint is dropped when ended, because the click is
                // disabled then.
                contentDescription = if (ended) labelText else "$labelText. Return to the call"
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The dot itself stays shown after the call ends; only the ring stops.
        PulsingDot(dotColor, live = !ended)
        Text(
            text = labelText,
            style = iceFont(
                TextStyle(
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    fontFeatureSettings = "tnum",
                    lineHeight = 18.sp,
                )
            ),
            color = Ice.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )

        if (call.video) {
            IceIcon(IceIcons.video, size = 16.dp, tint = Ice.dim)
        }

        // Mute toggle; hidden for incoming and ended calls.
        if (!ended && call.phase != CallPhase.Incoming) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(if (call.muted) Ice.danger.copy(alpha = 0.16f) else Color.Transparent)
                    .clickable(role = Role.Switch, onClick = onToggleMute)
                    .semantics {
                        // The label names the action a tap performs, not the current state.
                        contentDescription = if (call.muted) "Unmute" else "Mute"
                    },
                contentAlignment = Alignment.Center,
            ) {
                IceIcon(
                    if (call.muted) IceIcons.micOff else IceIcons.mic,
                    size = 16.dp,
                    tint = if (call.muted) Ice.danger else Ice.soft,
                )
            }
        }

        // For incoming calls this same button declines, as its label below says.
        if (!ended) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Ice.danger)
                    .clickable(role = Role.Button, onClick = onHangup)
                    .semantics {
                        contentDescription = if (call.phase == CallPhase.Incoming) "Decline" else "Hang up"
                    },
                contentAlignment = Alignment.Center,
            ) {
                IceIcon(IceIcons.hangup, size = 16.dp, tint = Color.White)
            }
        }
    }
}

/** Binds [OngoingCallBar] to the app's call manager, routing mute and hangup
 *  to [CallManager.toggleMute] and [CallManager.hangup]. */
@Composable
fun CurrentCallBar(
    call: CallUi,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Mute and hangup go straight to the manager as method references; onOpen stays with the
    // caller.
    val manager = core().calls
    OngoingCallBar(
        call = call,
        onOpen = onOpen,
        onToggleMute = manager::toggleMute,
        onHangup = manager::hangup,
        modifier = modifier,
    )
}

// ── floating video tile ─────────────────────────────────────────────────────

private val PipWidth = 104.dp
/**
 * Used both as the tile size and, converted to pixels, for the drag bounds. Both uses must stay
 * the same.
 */
private val PipHeight = 148.dp

/** Draggable floating video tile shown over the app: a 104×148 tile with 16dp
 *  corners, a 1dp accent border and glow; tapping it calls [onOpen]. Renders
 *  only while a remote video track exists. */
@Composable
fun FloatingCallVideo(onOpen: () -> Unit, modifier: Modifier = Modifier) {
    val core = core()
    val manager = core.calls
    // Nothing is composed until the flow yields a track, and the first frame always renders
    // nothing because the initial value is null.
    val remote = manager.remoteVideo.collectAsState(null).value ?: return
    val density = LocalDensity.current
    // Null means the tile hasn't been dragged, so it keeps following the top-right corner through
    // size changes.
    val offset = remember { mutableStateOf<Offset?>(null) }
    val shape = RoundedCornerShape(16.dp)

    BoxWithConstraints(
        modifier.fillMaxSize().padding(12.dp)
    ) {
        val pipW = with(density) { PipWidth.toPx() }
        val pipH = with(density) { PipHeight.toPx() }
        // Clamped to zero so coerceIn below never gets a maximum under its minimum, which would
        // throw when the area is smaller than the tile.
        val maxX = (constraints.maxWidth - pipW).coerceAtLeast(0f)
        val maxY = (constraints.maxHeight - pipH).coerceAtLeast(0f)
        // Start at the top-right corner until the tile is dragged.
        val pos = offset.value?.let { Offset(it.x.coerceIn(0f, maxX), it.y.coerceIn(0f, maxY)) }
            ?: Offset(maxX, 0f)
        val interaction = remember { MutableInteractionSource() }

        Box(
            modifier = Modifier
                .offset { IntOffset(pos.x.roundToInt(), pos.y.roundToInt()) }
                .size(PipWidth, PipHeight)
                .iceGlow(shape, Ice.glow, 20.dp)
                .clip(shape)
                .background(Ice.card)
                .border(1.dp, Ice.accent.copy(alpha = 0.6f), shape)
                .pointerInput(maxX, maxY) {
                    // Move the tile with the finger, kept inside the available area.
                    detectDragGestures { change, drag ->
                        change.consume()
                        // Reads the state on every event, not pos. The long-lived gesture
                        // coroutine would otherwise keep adding drag deltas to the position from
                        // when it started.
                        val current = offset.value ?: Offset(maxX, 0f)
                        offset.value = Offset(
                            (current.x + drag.x).coerceIn(0f, maxX),
                            (current.y + drag.y).coerceIn(0f, maxY),
                        )
                    }
                }
                .clickable(interactionSource = interaction, indication = null,
                    role = Role.Button, onClick = onOpen)
                .semantics { contentDescription = "Video call. Return to the call" },
        ) {
            VideoView(
                track = remote,
                eglBase = core.calls.eglBase,
                modifier = Modifier.fillMaxSize(),
                overlay = true,
            )
        }
    }
}

/** Call surface shown in Android Picture-in-Picture: the remote video when
 *  available, otherwise the avatar and the bar text. It has no controls. */
@Composable
fun PictureInPictureCall(call: CallUi) {
    val manager = core().calls
    // Starts as null, so the first frame always shows the avatar fallback.
    val remote = manager.remoteVideo.collectAsState(null).value
    val now = rememberCallClock(call)
    val palette = Ice.palette
    Box(
        Modifier.fillMaxSize().drawBehind {
            drawRect(Brush.verticalGradient(listOf(palette.callTop, palette.bg)))
        },
        contentAlignment = Alignment.Center,
    ) {
        // All three conditions are needed. Without a remote track, with the remoteVideo flag off,
        // or once ended, the avatar and text are shown instead.
        if (call.remoteVideo && remote != null && call.phase != CallPhase.Ended) {
            VideoView(
                track = remote,
                eglBase = manager.eglBase,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Avatar(name = call.name, size = 48.dp, imagePath = call.photo)
                Text(
                    text = callBarText(call, now),
                    color = Ice.text,
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// ── shared helpers ──────────────────────────────────────────────────────────

/** Bar text for each phase:
 *   Calling      → "Calling Bob…"
 *   Incoming     → "Bob · Incoming call"
 *   Connecting   → "Bob · Connecting…"
 *   Connected    → "Bob · 02:14"  (live duration)
 *   Reconnecting → "Bob · Reconnecting…"
 *   Ended        → "Bob · Call ended" (or endReason)
 *  A blank name falls back to "Call" ("Unknown caller" when incoming). */
internal fun callBarText(call: CallUi, nowMs: Long): String {
    // A name that is only whitespace is treated as missing.
    val name = call.name.takeIf { it.isNotBlank() }
    return when (call.phase) {
        // Unlike the other phases, Calling drops the name entirely instead of falling back to
        // "Call".
        CallPhase.Calling -> if (name != null) "Calling $name…" else "Calling…"
        CallPhase.Incoming -> "${name ?: "Unknown caller"} · Incoming call"
        // The end reason, when present, replaces "Call ended" rather than being added to it.
        CallPhase.Ended -> "${name ?: "Call"} · ${call.endReason ?: "Call ended"}"
        CallPhase.Connected -> {
            // With no connect time the elapsed time is 0. With connectedAt 0 and nowMs 134_000
            // this gives 134 s.
            val ms = nowMs - (call.connectedAt ?: nowMs)
            // Clamped so a connect time later than nowMs shows zero rather than a negative
            // duration.
            val total = (ms / 1000).toInt().coerceAtLeast(0)
            "${name ?: "Call"} · ${formatElapsed(total)}"
        }
        CallPhase.Connecting -> "${name ?: "Call"} · Connecting…"
        CallPhase.Reconnecting -> "${name ?: "Call"} · Reconnecting…"
    }
}

/** Repeating 1 s wall clock for the live duration. It ticks while [call] has a
 *  connect time and has not ended, aligning each tick to the next whole-second
 *  boundary so the readout flips over in step. */
@Composable
internal fun rememberCallClock(call: CallUi): Long {
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop condition reads the captured call, so it stays fixed for one run. A change of
    // connect time or phase restarts the effect, and that is what stops or starts the ticking.
    LaunchedEffect(call.connectedAt, call.phase) {
        // Refresh at once on restart, so a new phase or connect time doesn't show a time up to a
        // second old.
        now.longValue = System.currentTimeMillis()
        while (call.connectedAt != null && call.phase != CallPhase.Ended) {
            // Waits until the next whole second, never zero or a full extra second. At 12_340 ms
            // it waits 660 ms and ticks at 13_000, so the readout turns over together with the
            // wall clock.
            delay(1_000L - (System.currentTimeMillis() % 1_000L))
            now.longValue = System.currentTimeMillis()
        }
    }
    return now.longValue
}

/** An 8dp dot that, while [live] is true, has a ring breathing around it
 *  (scale 1→1.9, alpha 0.55→0). */
@Composable
private fun PulsingDot(color: Color, live: Boolean) {
    // The transition runs even when live is false; only the ring's drawing depends on live.
    val transition = rememberInfiniteTransition(label = "call-dot")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1400, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "p",
    )
    // The 18dp box reserves room for the ring, so the text doesn't move when the ring appears or
    // disappears.
    Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
        if (live) {
            Box(
                Modifier
                    .size(10.dp)
                    .graphicsLayer {
                        // At progress 0.5 the scale is 1.45 and alpha 0.275. At the end the 10dp
                        // ring reaches 19dp, slightly past its 18dp box, which graphicsLayer does
                        // not clip by default.
                        val s = 1f + progress * 0.9f
                        scaleX = s
                        scaleY = s
                        alpha = 0.55f * (1f - progress)
                    }
                    .background(color, CircleShape),
            )
        }
        Box(Modifier.size(8.dp).background(color, CircleShape))
    }
}

// ── previews ────────────────────────────────────────────────────────────────

internal fun previewCall(
    phase: CallPhase,
    video: Boolean = false,
    muted: Boolean = false,
) = CallUi(
    callId = 1uL,
    peer = ByteArray(16),
    name = "Alice",
    photo = null,
    video = video,
    outgoing = true,
    phase = phase,
    connectedAt = 0L,
    muted = muted,
)

@Preview(name = "Ongoing call bar", group = "Calls", showBackground = true)
@Composable private fun CallBarPreview() = IceChatTheme(IceAppearance()) {
    Column(Modifier.fillMaxWidth().background(Ice.palette.bg).padding(vertical = 8.dp)) {
        // Passing nowMs means the default rememberCallClock is never evaluated, so previews stay
        // static.
        OngoingCallBar(previewCall(CallPhase.Calling), {}, {}, {}, nowMs = 0L)
        OngoingCallBar(previewCall(CallPhase.Connecting), {}, {}, {}, nowMs = 5_000L)
        OngoingCallBar(previewCall(CallPhase.Reconnecting), {}, {}, {}, nowMs = 0L)
        // connectedAt is 0 in previewCall, so 134_000 ms gives the 134 s shown.
        OngoingCallBar(
            previewCall(CallPhase.Connected, video = true),
            {}, {}, {}, nowMs = 134_000L,
        ) // video call, duration 02:14
        OngoingCallBar(previewCall(CallPhase.Incoming, video = true), {}, {}, {}, nowMs = 0L)
        OngoingCallBar(previewCall(CallPhase.Ended), {}, {}, {}, nowMs = 0L)
    }
}

@Preview(name = "Ongoing call bar — Glacier", group = "Calls", showBackground = true)
@Composable private fun CallBarGlacierPreview() = IceChatTheme(IceAppearance(IcePalettes.glacier)) {
    Column(Modifier.fillMaxWidth()) {
        OngoingCallBar(previewCall(CallPhase.Connected, muted = true), {}, {}, {}, nowMs = 134_000L)
        OngoingCallBar(previewCall(CallPhase.Ended), {}, {}, {}, nowMs = 0L)
    }
}
