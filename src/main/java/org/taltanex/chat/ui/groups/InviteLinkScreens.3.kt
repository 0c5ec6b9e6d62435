package org.taltanex.chat.ui.groups

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import org.taltanex.chat.core.IceException
import org.taltanex.chat.data.groups.AskState
import org.taltanex.chat.ui.core

/**
 * Group join link screen.
 * Resolves and previews the link and offers Ask to Join. State is derived in
 * [JoinLinkViewModel] and read via collectAsState; the effects merely call `vm.load()`.
 */
@Composable
fun JoinGroupLinkScreen(url: String, onBack: () -> Unit, onOpenGroup: (String) -> Unit) {
    val core = core()
    // A new url gets a fresh view model. Recomposition keeps the existing one.
    val vm = remember(url) {
        JoinLinkViewModel(
            repo = core.inviteLinks,
            url = url,
            errorMapper = { it.describe() },
            isNotFound = { it is IceException.NotFound },
        )
    }
    // Ask and retry run here, so they are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Resolve once; then watch the pending row so the group screen opens
    // the moment the owner's inbox approves the ask.
    LaunchedEffect(url) {
        vm.load()
        // Any PendingActionResolved triggers a reload, not only ones for this link. Collection is
        // cancelled when url changes or the screen leaves composition.
        core.events.collect { ev ->
            if (ev is org.taltanex.chat.events.ChatEvent.PendingActionResolved) vm.load()
        }
    }
    val state by vm.state.collectAsState()

    // Joined but the preview has no group yet: resolve the link again.
    LaunchedEffect(state.status) {
        // Keyed on status, so this reloads once per change into Joined, not on every
        // recomposition.
        if (state.status == AskState.Joined && state.preview?.groupId == null) vm.load()
    }

    val jlScope = scope
    BackHandler(onBack = onBack)
    JoinGroupLinkContent(
        state = state,
        onBack = onBack,
        onAsk = { jlScope.launch { vm.askToJoin() } },
        onOpenGroup = onOpenGroup,
        onRetry = { jlScope.launch { vm.load() } },
    )
}
