package org.taltanex.chat.ui.calls

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import org.taltanex.chat.call.CallManager
import org.taltanex.chat.call.CallPhase
import org.taltanex.chat.call.CallUi
import org.taltanex.chat.ui.components.IceBackground
import org.taltanex.chat.ui.core

/** Start an OUTGOING call: ask for mic (and camera if video), then dial and hand off to the
 *  active-call screen. Renders a plain background whilst the system permission sheet is up. */
@Composable
fun StartCallRoute(peer: ByteArray, video: Boolean, onActive: () -> Unit, onCancel: () -> Unit) {
    val calls = core().calls
    val ctx = LocalContext.current
    val request = rememberCallPermissions()

    LaunchedEffect(Unit) {
        // Only dial with no other call live. If one IS live, skip the permission sheet entirely
        // and go straight to the active-call screen.
        if (calls.state.value != null) { onActive(); return@LaunchedEffect }
        request(video) { ok ->
            if (ok) { calls.startOutgoing(peer, video); onActive() }
            else {
                Toast.makeText(ctx, if (video) "Calls need the microphone and camera" else "Calls need the microphone", Toast.LENGTH_LONG).show()
                // A denied permission never dials, so no outgoing call is left half-started.
                onCancel()
            }
        }
    }
    IceBackground { /* awaiting the system permission sheet */ }
}

/** The ringing call. With [autoAccept] (opened from a notification's Accept) it runs the SAME flow
 *  the full-screen Accept button does — ask for the mic (camera too for a video call), answer the
 *  ringing offer, enter the live-call screen. Steps out via [onDone] when there is no call, and on
 *  to [onActive] once the call has moved past ringing. */
@Composable
fun IncomingCallRoute(autoAccept: Boolean, onActive: () -> Unit, onDone: () -> Unit) {
    val calls = core().calls
    val ctx = LocalContext.current

    val call = calls.state.collectAsState().value
    val request = rememberCallPermissions()
    // Keyed on presence and phase only, so other field changes such as name or photo don't re-run
    // it. An Ended call stays here so its end reason can show.
    LaunchedEffect(call == null, call?.phase) {
        if (call == null) onDone()
        else if (call.phase != CallPhase.Incoming && call.phase != CallPhase.Ended) onActive()
    }
    // Runs once per entry into this route.
    LaunchedEffect(Unit) {
        // Auto-accept straight from an incoming-call notification (no extra tap), but only while
        // the call is still ringing.
        if (autoAccept && calls.state.value?.phase == CallPhase.Incoming)
            // Uses the same helper as the Accept button, so both paths apply identical permission
            // and accept steps.
            acceptIncomingCall(calls, request, onActive, ctx)
    }
    // Returning early keeps the ringing screen from rendering while onDone navigates away.
    if (call == null) { IceBackground { }; return }
    IncomingCallScreen(
        call.name,
        call.video,
        { acceptIncomingCall(calls, request, onActive, ctx) },
        // explicit decline
        { calls.decline() },
        call.photo,
        // The caller isn't a saved contact.
        call.stranger,
        // Only an ended (e.g. missed) call shows its end reason.
        if (call.phase == CallPhase.Ended) call.endReason else null,
    )
}

/** Answer the call currently ringing: request the mic (camera too, for a video call), accept it,
 *  and hand off to the live-call screen. If the mic isn't granted, the call is left ringing so the
 *  user can tap Accept again. One permission-launcher registration serves both the auto-accept
 *  path and the Accept button. */
private fun acceptIncomingCall(
    calls: CallManager,
    request: ((Boolean, (Boolean) -> Unit) -> Unit),
    onActive: () -> Unit,
    ctx: Context,
) {
    // Reads the manager's current state rather than the composed snapshot, so a call that vanished
    // before the tap requests nothing.
    val offer = calls.state.value ?: return
    request(offer.video) { ok ->
        if (ok) { calls.accept(); onActive() }
        else Toast.makeText(ctx, "Allow the microphone to answer calls", Toast.LENGTH_LONG).show()
    }
}

/** The live (or ringing/dialling) call: bind to the manager's [CallUi]. Renders a plain background
 *  when there's no active call (e.g. the peer hung up first). On close we don't self-navigate
 *  — the call state emptying triggers [onDone], or [onMinimise] collapses us to the banner. Back is
 *  wrapped so a stray system-back press minimises (keeps the call) rather than popping out. */
@Composable
fun ActiveCallRoute(onDone: () -> Unit, onMinimise: () -> Unit) {
    val call = core().calls.state.collectAsState().value

    // Keyed on null-ness, so onDone fires once when the state empties, not on every phase change.
    LaunchedEffect(call == null) { if (call == null) onDone() }
    // Back = minimise. Only while a call is actually on screen.
    BackHandler(enabled = call != null && call.phase != CallPhase.Ended) { onMinimise() }

    if (call == null) { IceBackground { }; return }
    InCallScreen(call, onMinimise)
}
