package org.taltanex.chat.ui.groups

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import org.taltanex.chat.data.groups.InviteLink
import org.taltanex.chat.data.groups.JoinRequester
import org.taltanex.chat.data.groups.LinkPreview
import org.taltanex.chat.ui.core

// ----- Sample data -----

private val sampleLink = InviteLink(
    "icechat://group?l=Kq3hX9bWm2Lr8sTq&k=Zx9&v=1",
    "https://chat.example/g/#l=Kq3hX9bWm2Lr8sTq0aBcDe&k=Zx9mQ4vR7tYp2sLk8wHn3jFg6dCb5aE1&v=1",
)

private val sampleRequests = listOf(
    JoinRequester("a1b2c3d4", "dana", "Dana Frost", null, 1L),
    JoinRequester("e5f6a7b8", "eli", null, null, 2L),
)

private val samplePreview = LinkPreview("Book club", 42)

/**
 * Manage the group's invite link: join requests (approve/deny),
 * auto-approve toggle, regenerate, share and copy.
 */
@Composable
fun InviteLinkScreen(groupId: String, title: String, onBack: () -> Unit) {
    val repo = core().inviteLinks
    // Keyed on groupId, so opening another group builds a fresh view model instead of showing the
    // previous group's state.
    val vm = remember(groupId) { InviteLinkViewModel(repo, groupId) { it.toString() } }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // Loads once, then reloads whenever the repository reports a change for this group. The
    // collect never returns; the effect is cancelled when groupId changes or the screen leaves
    // composition.
    LaunchedEffect(groupId) {
        vm.load()
        repo.requestChanges
            .filter { it == groupId }
            .collect {
                // The request set of this group changed → reload.
                vm.load()
            }
    }
    val state by vm.state.collectAsState()

    // The copied flag resets after 1.8s.
    LaunchedEffect(state.copied) {
        if (state.copied) {
            delay(1800)
            vm.copied(false)
        }
    }

    // System back takes the same path as the toolbar back action.
    BackHandler(onBack = onBack)

    InviteLinkContent(
        state = state,
        title = title,
        onBack = onBack,
        onToggleAutoApprove = { on ->
            scope.launch { vm.setAutoApprove(on) }
        },
        onCopy = { link ->
            clipboard.setText(AnnotatedString(link.webUrl))
            vm.copied(true)
        },
        onShare = { link ->
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, title)
                putExtra(Intent.EXTRA_TEXT, link.webUrl)
            }
            context.startActivity(Intent.createChooser(send, title))
        },
        onRefresh = {
            scope.launch { vm.refresh() }
        },
        onDecide = { r, approve ->
            scope.launch { vm.decide(r, approve) }
        },
        onDismissMsg = vm::clearError,
        onDismissNotAdded = vm::clearNotAdded,
    )
}
