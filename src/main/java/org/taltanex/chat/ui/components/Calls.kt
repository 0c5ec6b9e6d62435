/*
 * Jetpack Compose call controls: circular toggle buttons, a hang-up button and a glass panel that
 * lays them out in a row. CallControls holds no state of its own. The caller passes the current
 * flags (muted, videoOn, relayed and so on) and the callbacks, and must supply new flag values for
 * the icons and labels to change. Each button remembers its own MutableInteractionSource and gives
 * it to both pressScale and clickable, so press feedback comes from that source and not from the
 * default indication.
 */
package org.taltanex.chat.ui.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import org.taltanex.chat.ui.theme.Ice

/**
 * A 56 dp circle whose look follows active. When active it uses an accent fill, an accent border,
 * the glow and a soft icon tint. When inactive the border is the line colour, or accent at 40%
 * alpha while pressed. stateDescription reports "On" or "Off" so accessibility services announce
 * the toggle state as well as the label.
 */
@Composable
fun CallRoundButton(icon: IceIconDef, contentDescription: String, onClick: () -> Unit, modifier: Modifier = Modifier, active: Boolean = false) {
    // Remembering the source keeps it across recompositions, so an ongoing press is not lost.
    // Sharing it with clickable makes pressed true only for touches on this button.
    val src = remember { MutableInteractionSource() }; val pressed by src.collectIsPressedAsState()
    Box(
        modifier.size(56.dp).pressScale(src, 0.95f).iceGlow(CircleShape, enabled = active).clip(CircleShape)
            .background(if (active) Ice.accent.copy(alpha = 0.25f) else Ice.card.copy(alpha = 0.7f))
            .border(1.dp, if (active) Ice.accent else if (pressed) Ice.accent.copy(alpha = 0.4f) else Ice.line, CircleShape)
            .clickable(interactionSource = src, indication = null, role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription; stateDescription = if (active) "On" else "Off" },
        contentAlignment = Alignment.Center,
    ) { IceIcon(icon, tint = if (active) Ice.soft else Ice.text) }
}

// Round hang-up button filled with the danger colour.
@Composable
fun HangupButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Same shared-source pattern as CallRoundButton, but pressing changes no colours here; only
    // pressScale receives the interactions.
    val src = remember { MutableInteractionSource() }
    Box(
        modifier.size(56.dp).pressScale(src, 0.95f)
            .iceGlow(CircleShape, Ice.danger.copy(alpha = 0.35f), 20.dp)
            .clip(CircleShape).background(Ice.danger)
            .clickable(interactionSource = src, indication = null, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "Hang up" },
        contentAlignment = Alignment.Center,
    ) { IceIcon(IceIcons.hangup, tint = Color.White) }
}

// Glass panel with an optional "relayed" badge above the row of call buttons.
@Composable
fun CallControls(
    modifier: Modifier = Modifier,
    muted: Boolean = false,
    audioIcon: IceIconDef = IceIcons.speaker,
    audioLabel: String = "Speaker",
    audioActive: Boolean = false,
    videoOn: Boolean = false,
    relayed: Boolean = false,
    showVideo: Boolean = true,
    onToggleMute: () -> Unit = {},
    onAudio: () -> Unit = {},
    onToggleVideo: () -> Unit = {},
    onFlip: () -> Unit = {},
    onHangup: () -> Unit = {},
) {
    // animateContentSize animates the panel's size when the relayed badge or the video buttons
    // appear or disappear.
    Column(
        modifier.glass(RoundedCornerShape(24.dp)).padding(horizontal = 20.dp, vertical = 16.dp).animateContentSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (relayed) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                IceIcon(IceIcons.relay, size = 12.dp, tint = Ice.dim)
                Text("RELAYED", color = Ice.dim, fontSize = 10.sp, letterSpacing = 0.3.em, lineHeight = 15.sp)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The label names the action, not the state, so a muted call reads "Unmute" while the
            // button shows as active.
            CallRoundButton(if (muted) IceIcons.micOff else IceIcons.mic, if (muted) "Unmute" else "Mute", onToggleMute, active = muted)
            CallRoundButton(audioIcon, "Audio output: $audioLabel", onAudio, active = audioActive)
            // With showVideo false, both the camera and flip buttons are left out. With showVideo
            // true and videoOn false, the row holds four buttons (mute, audio, camera, hang-up).
            // Turning video on adds the flip button, making five.
            if (showVideo) {
                CallRoundButton(
                    if (videoOn) IceIcons.video else IceIcons.videoOff,
                    if (videoOn) "Turn camera off" else "Turn camera on",
                    onToggleVideo,
                    active = videoOn,
                )
                if (videoOn) CallRoundButton(IceIcons.flip, "Switch camera", onFlip)
            }
            // Hang-up is placed unconditionally, so it is always the last button in the row.
            HangupButton(onHangup)
        }
    }
}
