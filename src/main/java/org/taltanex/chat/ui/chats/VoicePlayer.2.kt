package org.taltanex.chat.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import org.taltanex.chat.call.CallPhase
import org.taltanex.chat.core.Message
import org.taltanex.chat.ui.core

val LocalVoicePlayer =
    staticCompositionLocalOf<VoicePlayer?> {
        null
    }

@Composable
fun rememberVoicePlayer(
    messages: List<Message>,
    autoNext: Boolean = true,
): VoicePlayer {
    val context = LocalContext.current
    val core = core()
    val scope = rememberCoroutineScope()
    val player = remember { VoicePlayer(context, core.client, scope) }

    // remember keeps the first player, so the latest messages and autoNext are copied onto it
    // after each committed composition.
    SideEffect {
        player.messages = messages
        player.autoNext = autoNext
    }
    // Releases the player when this composition leaves.
    DisposableEffect(player) { onDispose { player.release() } }

    // Stop voice playback while a call is active.
    LaunchedEffect(player) {
        core.calls.state.collect { call ->
            if (call != null && call.phase != CallPhase.Ended) player.stop()
        }
    }
    // Poll playback progress while playing, plus one final tick after it stops.
    val playing = player.playing
    LaunchedEffect(playing) {
        // Reads the live flag each pass rather than the captured value, so polling ends as soon as
        // playback stops.
        while (player.playing) {
            player.tick()
            delay(50)
        }
        player.tick()
    }

    return player
}
