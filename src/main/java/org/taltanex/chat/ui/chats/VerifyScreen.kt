/*
 * Shows a peer's safety number and the user's own QR code, lets the user scan the peer's code, and
 * sets or clears the peer's verified flag. VerifyScreen holds every piece of screen state in
 * remembered MutableStates and passes them to top-level helpers that fill them. A LaunchedEffect
 * keyed on the peer loads the contact and safety number through loadVerifyData, then reloads on
 * every core event. A scanned code goes to verifyQrCode, and the two mark buttons go to
 * setVerified, which updates busy, contact and result.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.core.SafetyNumber
import org.taltanex.chat.data.Core
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.components.GlassCard
import org.taltanex.chat.ui.components.IceBackground
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.QrFrame
import org.taltanex.chat.ui.components.QrScanner
import org.taltanex.chat.ui.components.SectionLabel
import org.taltanex.chat.ui.components.VerifiedBadge
import org.taltanex.chat.ui.theme.Ice

/**
 * Safety-number verification for [peer]: a verify header, the own QR code (or, on "Scan their code",
 * the camera scanner + Cancel), a glass card with the safety number, and a "Mark as verified" button —
 * flipping to a VerifiedBadge + "Mark as not verified" once verified. Verified ⇔ `[Conversation?].verified`.
 * Brings its own backdrop.
 */
@Composable
fun VerifyScreen(peer: ByteArray, onBack: () -> Unit) {
    val core = core()
    // Coroutines started here belong to the composition, so they are cancelled when the screen
    // leaves.
    val scope = rememberCoroutineScope()

    val contact = remember { mutableStateOf<Conversation?>(null) }     // source of truth for verified
    val safety = remember { mutableStateOf<SafetyNumber?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val scanning = remember { mutableStateOf(false) }                  // camera scanner shown while true
    // Null hides the message line; a pair shows its text in the success or danger colour.
    val result = remember { mutableStateOf<Pair<Boolean, String>?>(null) }  // (isSuccess, message)
    // Drives the loading state of both mark buttons while setVerified runs.
    val busy = remember { mutableStateOf(false) }

    // Keyed on the hex string because ByteArray equality is identity, so a new array with the same
    // bytes would otherwise restart the effect.
    LaunchedEffect(peer.hex()) {
        loadVerifyData(core, peer, contact, safety, loadError)
        // collect does not return while events keep coming, so reloads go on until the key changes
        // or the screen leaves. Each reload runs in its own child coroutine, so a slow load does
        // not hold up event collection. Reloads can overlap, and the last one to finish sets the
        // state.
        core.events.collect {
            // Reload on core events.
            launch { loadVerifyData(core, peer, contact, safety, loadError) }
        }
    }

    val shownName = contact.value.shownName()
    // A contact that is still null counts as not verified.
    val verified = contact.value?.verified == true

    IceBackground {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 24.dp, end = 24.dp, top = 16.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) { RoundIconButton(IceIcons.back, "Back", onBack, size = 28.dp, iconSize = 20.dp) }
            SectionLabel("Verify safety number", Modifier.padding(top = 8.dp))
            Text(
                "Scan $shownName's code in person, or compare the numbers below over a call. If they match, your conversation is protected from interception.",
                color = Ice.dim, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 19.5.sp,
                modifier = Modifier.padding(top = 12.dp).widthIn(max = 300.dp),
            )

            // While scanning, the scanner and Cancel take the place of the own QR frame and the
            // Scan button.
            if (scanning.value) {
                // The first callback value is ignored. scanning is cleared before the check
                // starts, so the own QR frame comes back while verifyQrCode runs.
                QrScanner({ _, bytes ->
                    scanning.value = false
                    scope.launch { verifyQrCode(shownName, core, peer, bytes, scope, busy, contact, result) }
                }, Modifier.padding(top = 20.dp).widthIn(max = 300.dp), "Point the camera at $shownName's code")
                IceButton("Cancel", onClick = { scanning.value = false }, kind = IceButtonKind.Ghost, size = IceButtonSize.Md,
                    fullWidth = false, modifier = Modifier.padding(top = 8.dp))
            } else {
                QrFrame(Modifier.padding(top = 20.dp), 220.dp, "Your code for $shownName") {
                    QrFrameContent(safety, loadError)
                }
                // Clears the previous message so an old result is not shown next to a new scan.
                IceButton("Scan their code", onClick = { result.value = null; scanning.value = true },
                    kind = IceButtonKind.Ghost, size = IceButtonSize.Md, fullWidth = false, icon = IceIcons.camera,
                    modifier = Modifier.padding(top = 8.dp))
            }

            result.value?.let { (ok, text) ->
                Text(text, color = if (ok) Ice.success else Ice.danger, fontSize = 12.sp, textAlign = TextAlign.Center,
                    lineHeight = 19.5.sp, modifier = Modifier.padding(top = 12.dp).widthIn(max = 300.dp))
            }

            GlassCard(modifier = Modifier.padding(top = 24.dp).fillMaxWidth(), contentPadding = PaddingValues(20.dp)) {
                SafetyNumberCardContent(safety)
            }

            // Follows contact, so the buttons switch once setVerified or a reload stores the new
            // flag.
            if (verified) {
                Row(Modifier.padding(top = 24.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { VerifiedBadge(true) }
                // successText is null, so a successful unverify shows no message. A failure still
                // sets a danger message.
                IceButton("Mark as not verified", onClick = {
                    result.value = null
                    setVerified(scope, busy, core, peer, contact, result, verified = false, successText = null)
                }, kind = IceButtonKind.Ghost, loading = busy.value, modifier = Modifier.padding(top = 12.dp))
            } else {
                // Disabled until a safety number has loaded.
                IceButton("Mark as verified", onClick = {
                    setVerified(scope, busy, core, peer, contact, result, verified = true, successText = "$shownName is marked as verified.")
                }, enabled = safety.value != null, loading = busy.value, modifier = Modifier.padding(top = 24.dp))
            }
        }
    }
}

/**
 * A failed contact fetch leaves the previous contact in place. A failed safety-number fetch sets
 * loadError but keeps any safety number loaded earlier; a later success clears loadError.
 */
private suspend fun loadVerifyData(core: Core, peer: ByteArray, contact: androidx.compose.runtime.MutableState<Conversation?>, safety: androidx.compose.runtime.MutableState<SafetyNumber?>, loadError: androidx.compose.runtime.MutableState<String?>) {
    runCatching { core.client.contact(peer) }.getOrNull()?.let { contact.value = it }
    runCatching { core.client.safetyNumber(peer) }.onSuccess { safety.value = it; loadError.value = null }.onFailure { loadError.value = describeError(it) }
}

/**
 * Runs in the caller's scope and reports through busy, contact and result; verified is the target
 * value, not the current one.
 */
internal fun setVerified(
    scope: CoroutineScope, busy: androidx.compose.runtime.MutableState<Boolean>, core: Core, peer: ByteArray,
    contact: androidx.compose.runtime.MutableState<Conversation?>, result: androidx.compose.runtime.MutableState<Pair<Boolean, String>?>,
    verified: Boolean, successText: String?,
) {
    scope.launch {
        busy.value = true
        runCatching {
            // When marking as verified after an identity change, the new identity is accepted
            // first. If that throws, setVerified is skipped and the failure branch sets the
            // message.
            if (verified && contact.value?.identityChanged == true) core.client.acceptIdentityChange(peer)
            core.client.setVerified(peer, verified)
        }.onSuccess {
            // Re-reads the contact for the server's view. If the fetch fails or gives null, the
            // local copy gets the new flag instead. For example, true over a contact with verified
            // = false gives verified = true. If contact was null, it stays null.
            contact.value = runCatching { core.client.contact(peer) }.getOrNull() ?: contact.value?.copy(verified = verified)
            successText?.let { result.value = true to it }
        }.onFailure { result.value = false to describeError(it) }
        // Reached after both success and failure, so the buttons leave the loading state either
        // way.
        busy.value = false
    }
}
