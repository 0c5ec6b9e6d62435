package org.taltanex.chat.ui.calls

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import org.taltanex.chat.call.CallPhase
import org.taltanex.chat.call.CallUi
import org.taltanex.chat.call.routeLabel
import org.taltanex.chat.call.routesNeedPicker
import org.taltanex.chat.call.sortRoutes
import org.taltanex.chat.core.CallOutcome
import org.taltanex.chat.data.Core
import org.taltanex.chat.ui.chats.callRowLabel
import org.taltanex.chat.ui.components.Avatar
import org.taltanex.chat.ui.components.CallControls
import org.taltanex.chat.ui.components.CallRoundButton
import org.taltanex.chat.ui.components.EmptyState
import org.taltanex.chat.ui.components.IceBackground
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.IceModal
import org.taltanex.chat.ui.components.IceTextLink
import org.taltanex.chat.ui.components.SectionLabel
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.title

// ── calls tab ───────────────────────────────────────────────────────────────

/** The Calls tab: the call history, newest first, each row calling back; "Clear" deletes it. */
@Composable
fun CallsTab(onCall: (peer: ByteArray, video: Boolean) -> Unit) {
    val core = core()
    val scope = rememberCoroutineScope()
    val calls = remember { mutableStateOf<List<CallEntry>>(emptyList()) }
    var clearing by remember { mutableStateOf(false) }
    // Reload when a call is logged and when a profile (name or photo) changes.
    LaunchedEffect(Unit) {
        loadCalls(this, core, calls)
        merge(core.calls.historyChanged, core.events).collect(CallsTabFlowCollector(this, core, calls))
    }

    IceBackground {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SectionLabel("Calls", Modifier.weight(1f))
                if (calls.value.isNotEmpty()) IceTextLink("Clear", onClick = { clearing = true })
            }
            if (calls.value.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    EmptyState("No calls yet.", body = "Calls you make and receive show up here.")
                }
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp, 12.dp, 16.dp, 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(calls.value, key = { it.log.id }) { entry ->
                        CallEntryRow(entry) { onCall(entry.log.peer, entry.log.video) }
                    }
                }
            }
        }
    }

    IceModal(open = clearing, title = "Clear call history", onClose = { clearing = false }) {
        Text(
            "Removes every call from this list. Chats keep their messages.",
            color = Ice.dim, fontSize = 13.sp, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(16.dp))
        IceButton("Clear history", onClick = {
            clearing = false
            runCatching { core.client.deleteCallHistory(null) }
            loadCalls(scope, core, calls)
        }, kind = IceButtonKind.Danger)
    }
}

/** Loads the call history with each peer's contact name and photo into [calls]. */
internal fun loadCalls(scope: CoroutineScope, core: Core, calls: MutableState<List<CallEntry>>) {
    scope.launch {
        val log = runCatching { core.client.callHistory(200u) }.getOrNull() ?: return@launch
        val contacts = runCatching { core.client.conversations() }.getOrNull().orEmpty().associateBy { it.peer.hex() }
        calls.value = log.map { e ->
            val c = contacts[e.peer.hex()]
            CallEntry(e, c?.title() ?: "Unknown", c?.avatarPath)
        }
    }
}

/** One history row: avatar, name (red when missed), direction and outcome, time; tap calls back. */
@Composable
private fun CallEntryRow(entry: CallEntry, onCall: () -> Unit) {
    val c = entry.log
    val missed = c.outcome == CallOutcome.MISSED
    val label = callRowLabel(c)
    val time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(c.startedAt.toLong()))
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Ice.card.copy(alpha = 0.7f))
            .clickable(role = Role.Button, onClick = onCall)
            .semantics { contentDescription = "${entry.name}, $label, $time. Call back" }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(entry.name, size = 44.dp, imagePath = entry.photo)
        Column(Modifier.weight(1f)) {
            Text(
                entry.name, color = if (missed) Ice.danger else Ice.text, fontSize = 15.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(label, color = Ice.dim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(time, color = Ice.dim, fontSize = 11.sp)
        IceIcon(if (c.video) IceIcons.video else IceIcons.calls, size = 18.dp, tint = Ice.soft)
    }
}

// ── ringing and live call screens ───────────────────────────────────────────

/** The full-screen ringing call: who is calling, and Decline / Accept. With an [endReason]
 *  (the call ended while shown, e.g. missed) the reason replaces the buttons. */
@Composable
fun IncomingCallScreen(
    name: String,
    video: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    photo: String?,
    stranger: Boolean,
    endReason: String?,
) {
    CallBackdrop {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.weight(1f))
            Avatar(name, size = 112.dp, glow = true, imagePath = photo)
            Spacer(Modifier.height(20.dp))
            Text(name, color = Ice.text, fontSize = 26.sp, fontWeight = FontWeight.Light, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text(
                endReason ?: if (video) "Incoming video call" else "Incoming voice call",
                color = if (endReason != null) Ice.danger else Ice.dim, fontSize = 14.sp,
            )
            if (stranger) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "Not in your contacts. The call goes through a relay to hide your address.",
                    color = Ice.dim, fontSize = 12.sp, lineHeight = 17.sp, textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.weight(1f))
            if (endReason == null) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    LabeledCallButton("Decline") {
                        Box(
                            Modifier.size(56.dp).clip(CircleShape).background(Ice.danger)
                                .clickable(role = Role.Button, onClick = onDecline)
                                .semantics { contentDescription = "Decline" },
                            contentAlignment = Alignment.Center,
                        ) { IceIcon(IceIcons.hangup, tint = androidx.compose.ui.graphics.Color.White) }
                    }
                    LabeledCallButton("Accept") {
                        CallRoundButton(if (video) IceIcons.video else IceIcons.phone, "Accept", onAccept, active = true)
                    }
                }
            }
        }
    }
}

/** The live call: the other side's video (or avatar), name and status with the call timer, the
 *  self view while the camera is on, and the controls. [onMinimise] goes back to the app. */
@Composable
fun InCallScreen(call: CallUi, onMinimise: () -> Unit) {
    val manager = core().calls
    val remote = manager.remoteVideo.collectAsState().value
    val local = manager.localVideo.collectAsState().value
    val front = manager.frontCamera.collectAsState().value
    val now = rememberCallClock(call)
    var picking by remember { mutableStateOf(false) }
    val showRemote = call.remoteVideo && remote != null && call.phase != CallPhase.Ended

    CallBackdrop {
        if (showRemote) VideoView(remote!!, manager.eglBase, Modifier.fillMaxSize())
        // No side padding: the controls row (up to five buttons) needs the whole width.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(40.dp).clip(CircleShape).clickable(role = Role.Button, onClick = onMinimise)
                        .semantics { contentDescription = "Minimise" },
                    contentAlignment = Alignment.Center,
                ) { IceIcon(IceIcons.back, tint = Ice.text) }
                Spacer(Modifier.weight(1f))
            }
            if (!showRemote) {
                Spacer(Modifier.height(48.dp))
                Avatar(call.name, size = 112.dp, glow = call.phase == CallPhase.Connected, imagePath = call.photo)
                Spacer(Modifier.height(20.dp))
            }
            Text(
                call.name, Modifier.padding(horizontal = 24.dp),
                color = Ice.text, fontSize = 24.sp, fontWeight = FontWeight.Light, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            Text(inCallStatus(call, now), color = if (call.phase == CallPhase.Ended) Ice.danger else Ice.dim, fontSize = 14.sp)
            call.sas?.let {
                Spacer(Modifier.height(8.dp))
                Text("Verify: ${it.joinToString(" ")}", color = Ice.soft, fontSize = 12.sp)
            }
            call.notice?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, Modifier.padding(horizontal = 24.dp), color = Ice.dim, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.weight(1f))
            if (call.phase != CallPhase.Ended) {
                CallControls(
                    muted = call.muted,
                    audioIcon = IceIcons.speaker,
                    audioLabel = call.route?.let(::routeLabel) ?: "Phone",
                    audioActive = call.speaker,
                    videoOn = call.cameraOn,
                    relayed = call.relayed,
                    onToggleMute = manager::toggleMute,
                    onAudio = { if (routesNeedPicker(call.routes)) picking = true else manager.toggleSpeaker() },
                    onToggleVideo = manager::toggleCamera,
                    onFlip = remember(manager) { InCallFlipCamera(manager) },
                    onHangup = manager::hangup,
                )
            }
        }
        // Self view, top right, over the other side's video.
        if (call.cameraOn && local != null) {
            Box(Modifier.fillMaxSize().statusBarsPadding().padding(16.dp), contentAlignment = Alignment.TopEnd) {
                VideoView(
                    local, manager.eglBase,
                    Modifier.size(96.dp, 136.dp).clip(RoundedCornerShape(12.dp))
                        .border(1.dp, Ice.line, RoundedCornerShape(12.dp)),
                    overlay = true, mirror = front,
                )
            }
        }
    }

    IceModal(open = picking, title = "Audio output", onClose = { picking = false }) {
        for (r in sortRoutes(call.routes)) {
            Text(
                routeLabel(r),
                color = if (r.id == call.route?.id) Ice.soft else Ice.text, fontSize = 15.sp,
                modifier = Modifier.fillMaxWidth().clickable(role = Role.Button) {
                    picking = false
                    manager.selectRoute(r)
                }.padding(vertical = 12.dp),
            )
        }
    }
}

/** Status line under the name; once connected it is the call timer. */
private fun inCallStatus(call: CallUi, nowMs: Long): String = when (call.phase) {
    CallPhase.Calling -> "Calling…"
    CallPhase.Incoming -> "Incoming call"
    CallPhase.Connecting -> "Connecting…"
    CallPhase.Connected -> formatElapsed(((nowMs - (call.connectedAt ?: nowMs)) / 1000).toInt().coerceAtLeast(0))
    CallPhase.Reconnecting -> "Reconnecting…"
    CallPhase.Ended -> call.endReason ?: "Call ended"
}

/** Elapsed call time: "02:14", or "1:02:05" past an hour. */
fun formatElapsed(totalSeconds: Int): String {
    val h = totalSeconds / 3600; val m = (totalSeconds % 3600) / 60; val s = totalSeconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

@Composable
private fun CallBackdrop(content: @Composable () -> Unit) {
    val palette = Ice.palette
    Box(
        Modifier.fillMaxSize().drawBehind { drawRect(Brush.verticalGradient(listOf(palette.callTop, palette.bg))) },
    ) { content() }
}

@Composable
private fun LabeledCallButton(label: String, button: @Composable () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        button()
        Text(label, color = Ice.dim, fontSize = 12.sp)
    }
}

/** Asks for the microphone (and the camera for video) when not yet granted, then reports
 *  whether everything asked for is granted. */
@Composable
fun rememberCallPermissions(): (Boolean, (Boolean) -> Unit) -> Unit {
    val ctx = LocalContext.current
    val pending = remember { mutableStateOf<((Boolean) -> Unit)?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val done = pending.value
        pending.value = null
        done?.invoke(result.isNotEmpty() && result.values.all { it })
    }
    return remember(launcher) {
        { video, done ->
            val wanted = if (video) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                else arrayOf(Manifest.permission.RECORD_AUDIO)
            if (wanted.all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }) done(true)
            else { pending.value = done; launcher.launch(wanted) }
        }
    }
}
