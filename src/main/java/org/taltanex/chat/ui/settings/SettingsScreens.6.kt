package org.taltanex.chat.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceScreen
import org.taltanex.chat.ui.components.IceTextLink
import org.taltanex.chat.ui.components.QrScanner
import org.taltanex.chat.ui.components.Title
import org.taltanex.chat.ui.groups.devicesRepository
import org.taltanex.chat.ui.theme.Ice

@Composable
fun LinkNewDeviceScreen(onBack: () -> Unit) {
    val repo = devicesRepository()
    // Created once for this screen; a different repo returned on later recompositions is not
    // picked up.
    val vm = remember { DevicesViewModel(repo, ::devicesError) }
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<LinkState>(LinkState.Scanning) }
    var scanAttempt by remember { mutableIntStateOf(0) } // bump to remount/rearm the scanner
    var wrongCode by remember { mutableStateOf(false) }
    val linkOp by vm.link.collectAsState()
    val history by vm.history.collectAsState()
    val devState by vm.state.collectAsState()

    // Keyed on Unit, so it runs once while the screen is shown and is cancelled when it leaves.
    LaunchedEffect(Unit) { vm.watchLink() }
    // Restarts on every state change, but only Waiting starts the approval wait. Leaving Waiting
    // cancels the wait, and a timeout skips the refresh because nothing changed on the account.
    LaunchedEffect(state) {
        val s = state
        if (s is LinkState.Waiting) when (vm.awaitLinkApproved()) {
            is PendingLinkResult.Approved -> { vm.refresh(); state = LinkState.Linked(0) }
            is PendingLinkResult.Rejected -> { vm.refresh(); state = LinkState.Failed("The link was declined on another device.") }
            is PendingLinkResult.TimedOut -> state = LinkState.Failed("No response from the device. Make sure both phones are online, then scan the code again.")
        }
    }

    IceScreen {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { IceTextLink("‹ Back", onClick = onBack) }
        Spacer(Modifier.height(8.dp))
        // weight(1f) gives the scroll area the height left below the back row; verticalScroll
        // needs that bounded height.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Title("Link a device", "On the new phone, choose “Link to existing device”, then scan the code it shows.")
            Spacer(Modifier.height(24.dp))

            // Outgoing history transfer banner.
            history?.takeIf { it.outgoing }?.let {
                HistoryBanner(it, onCurrent = { scope.launch { vm.dismissHistory() } }, onCancel = vm::cancelHistory)
                Spacer(Modifier.height(12.dp))
            }

            when (val s = state) {
                is LinkState.Scanning -> {
                    // At the device limit there's nothing to link to, so don't open the camera.
                    val allowance = devState.allowance
                    // A null allowance (not loaded yet) is treated as not full, so the camera
                    // opens.
                    if (allowance != null && allowance.full) {
                        StatusBlock("Device limit reached", DevicesText.limitReached(allowance), spinner = false, ok = false, failed = true)
                        Spacer(Modifier.height(24.dp))
                        IceButton("Back", onClick = onBack, kind = IceButtonKind.Ghost)
                    } else {
                        // Bumping scanAttempt throws this scanner away and mounts a fresh one, so
                        // a scanner that already reported a result is never reused.
                        key(scanAttempt) {
                            // Only the prefix is checked here; the whole scanned text goes into
                            // Confirm unchanged.
                            QrScanner(onResult = { text, _ ->
                                if (text.startsWith("icechat://link?")) { wrongCode = false; state = LinkState.Confirm(text) }
                                else { wrongCode = true; scanAttempt++ } // re-arm the scanner
                            })
                        }
                        if (wrongCode) {
                            Spacer(Modifier.height(12.dp))
                            Text(
                                "That isn't a Frozen Chat link code. Scan the code on the new device's link screen.",
                                color = Ice.danger, fontSize = 13.sp, lineHeight = 19.sp,
                                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
                is LinkState.Confirm -> {
                    Text("Link this device?", color = Ice.text, fontSize = 18.sp, fontWeight = FontWeight.Light, lineHeight = 26.sp)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "It will get your chats, contacts and settings. Only link a device you have in your hands.",
                        color = Ice.dim, fontSize = 13.sp, lineHeight = 19.sp,
                    )
                    Spacer(Modifier.height(16.dp))
                    // History transfer choice for the new device.
                    LinkHistoryChoice(linkOp, { d -> scope.launch { vm.chooseHistory(d) } }, { on -> scope.launch { vm.setHistoryEnabled(on) } })
                    Spacer(Modifier.height(20.dp))
                    // Entering Waiting with the scanned code is what starts the approval wait in
                    // the effect above.
                    IceButton("Link device", onClick = { state = LinkState.Waiting(s.qr) })
                    Spacer(Modifier.height(8.dp))
                    // Also bumps scanAttempt, because the previous scanner already delivered its
                    // result and would not scan again.
                    IceButton("Cancel", onClick = { scanAttempt++; state = LinkState.Scanning }, kind = IceButtonKind.Ghost)
                }
                is LinkState.Waiting -> {
                    StatusBlock("Waiting for the new device…", "Keep both phones open and online. This can take up to a minute.", spinner = true, ok = false, failed = false)
                }
                is LinkState.Linked -> {
                    StatusBlock(
                        "Device linked",
                        "The new device (Device ${s.deviceNo}) is now part of your account. Your messages will reach it from now on." +
                            (if (linkOp.choice != null) " Your message history is on its way; keep this phone online until it's done." else ""),
                        spinner = false, ok = true, failed = false,
                    )
                    Spacer(Modifier.height(24.dp))
                    IceButton("Done", onClick = onBack)
                }
                is LinkState.Failed -> {
                    StatusBlock("Linking didn't work", s.message, spinner = false, ok = false, failed = true)
                    Spacer(Modifier.height(24.dp))
                    // Same as Cancel: a new scanAttempt forces a fresh scanner on the way back to
                    // Scanning.
                    IceButton("Scan again", onClick = { scanAttempt++; state = LinkState.Scanning })
                    Spacer(Modifier.height(8.dp))
                    IceButton("Back", onClick = onBack, kind = IceButtonKind.Ghost)
                }
            }
        }
    }
}
