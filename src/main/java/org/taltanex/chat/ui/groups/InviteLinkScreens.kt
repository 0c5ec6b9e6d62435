/*
 * Compose screens for both ends of a group invite link: an owner manages the link and approves or
 * declines join requests, and someone opening a link sees the group and asks to join. Each
 * stateful screen builds a view model keyed to its input, runs its initial load and reload
 * subscriptions in a LaunchedEffect, and collects the view model's state flow. It then hands that
 * state and callback lambdas to a stateless Content composable. The Content composables do no work
 * themselves, so the preview functions at the end can drive them with sample values and no-op
 * callbacks.
 */
package org.taltanex.chat.ui.groups

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import org.taltanex.chat.core.IceEvent
import org.taltanex.chat.core.IceException
import org.taltanex.chat.data.groups.AskState
import org.taltanex.chat.data.groups.InviteLink
import org.taltanex.chat.data.groups.JoinRequester
import org.taltanex.chat.data.groups.LinkPreview
import org.taltanex.chat.ui.chats.describeError
import org.taltanex.chat.ui.components.Avatar
import org.taltanex.chat.ui.components.GlassCard
import org.taltanex.chat.ui.components.IceBackground
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.SectionLabel
import org.taltanex.chat.ui.components.Spinner
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.settings.RowsCard
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.IceAppearance
import org.taltanex.chat.ui.theme.IceChatTheme
import org.taltanex.chat.ui.theme.IcePalettes

// ----- Sample data -----

private val sampleLink = InviteLink(
    "icechat://group?l=Kq3hX9bWm2Lr8sTq&k=Zx9&v=1",
    "https://chat.example/g/#l=Kq3hX9bWm2Lr8sTq0aBcDe&k=Zx9mQ4vR7tYp2sLk8wHn3jFg6dCb5aE1&v=1",
)

/**
 * Used only by InviteLinkOnDarkPreview, so that preview shows a filled request list while the
 * Glacier preview, which has a link but no requests, shows the empty message.
 */
private val sampleRequests = listOf(
    JoinRequester("a1b2c3d4", "dana", "Dana Frost", null, 1L),
    JoinRequester("e5f6a7b8", "eli", null, null, 2L),
)

/**
 * Shared by both join previews; the sent-state preview copies it with a different status.
 */
private val samplePreview = LinkPreview("Book club", 42)

/**
 * Manage the group's invite link: join requests (approve/deny),
 * auto-approve toggle, regenerate, share and copy.
 */
@Composable
fun InviteLinkScreen(groupId: String, title: String, onBack: () -> Unit) {
    // The repository is used twice: to build the view model and as the source of request-change
    // notifications below.
    val repo = core().inviteLinks
    // The view model is remembered per groupId, so a different group gets a fresh instance and
    // state, while plain recompositions keep the same one.
    val vm = remember(groupId) { InviteLinkViewModel(repo, groupId, FriendlyErrorText) }
    // Jobs launched from this scope are cancelled when the screen leaves composition, so toggles,
    // resets and answers still running at that point do not finish.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // Keyed on groupId, so a group change cancels the old collection and starts again. The first
    // load completes before collection begins, and only emissions equal to this groupId cause a
    // reload.
    LaunchedEffect(groupId) {
        vm.load()
        repo.requestChanges
            .filter { it == groupId }
            .collect {
                // The request set of this group changed → reload.
                vm.load()
            }
    }
    // Every new value published by the view model recomposes the screen.
    val state by vm.state.collectAsState()

    // The copied flag resets after 1.8s.
    LaunchedEffect(state.copied) {
        if (state.copied) {
            // Runs only on the change to true. If the flag turns false earlier, the key changes
            // and this wait is cancelled.
            delay(1800)
            vm.copied(false)
        }
    }

    // System back goes to the same onBack as the header's back action.
    BackHandler(onBack = onBack)

    // The copy action puts the link's webUrl on the clipboard and then raises the copied flag. The
    // share action sends that same webUrl as plain text through a chooser titled with the group
    // title, which is also used as the subject.
    InviteLinkContent(
        state = state,
        title = title,
        onBack = onBack,
        onToggle = { on ->
            scope.launch { vm.setOn(on) }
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
        onReset = {
            scope.launch { vm.reset() }
        },
        onAnswer = { r, approve ->
            scope.launch { vm.answer(r, approve) }
        },
        onClearError = vm::clearError,
        onDismissNotAdded = vm::clearNotAdded,
    )
}

/**
 * InviteLinkContent: the invite-link control: loading, error, the link card,
 * the reset row and the join-requests list, plus the reset / turn-off
 * confirmations. Every side effect is delegated through callbacks.
 */
@Composable
fun InviteLinkContent(
    state: InviteLinkState,
    title: String,
    onBack: () -> Unit,
    onToggle: (Boolean) -> Unit,
    onCopy: (InviteLink) -> Unit,
    onShare: (InviteLink) -> Unit,
    onReset: () -> Unit,
    onAnswer: (JoinRequester, Boolean) -> Unit,
    onClearError: () -> Unit,
    onDismissNotAdded: () -> Unit,
) {
    // Both confirmation flags live only in this composition. Plain remember keeps them across
    // recomposition but not across activity recreation.
    val resetConfirm = remember { mutableStateOf(false) }
    val turnOffConfirm = remember { mutableStateOf(false) }

    // The two confirmation modals and the not-added modal are composed after this background, not
    // inside the Column. The early return during loading therefore never removes them.
    IceBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The header text is fixed; the group title parameter is used only for the link
            // actions.
            PageHeader(title = "Invite link", onBack = onBack)

            // While loading, only the header and a spinner show. return@Column exits the Column's
            // content lambda, not the whole function.
            if (state.loading) {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    Spinner()
                }
                return@Column
            }

            // Turn the link on/off as a row, then -- when on -- the link card
            // under it.
            RowsCard { InviteLinkRowsContent(state, onToggle, turnOffConfirm)(this) }
            // Errors show under the toggle row whether or not a link exists.
            state.error?.let {
                Text(
                    it,
                    color = Ice.danger,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                )
                // Keyed on the error text, so a different message restarts the 5 s countdown. The
                // effect leaves composition, and its timer is cancelled, as soon as the error
                // becomes null.
                LaunchedEffect(it) { delay(5_000); onClearError() }
            }

            // With no link, the actions card, reset row and request section are all skipped, and
            // only the toggle row, any error and the footer remain.
            state.link?.let { link ->
                GlassCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(16.dp)) {
                    // Same pattern as the rows card: the builder's result is invoked with the
                    // card's scope.
                    InviteLinkActions(link, title, state, onCopy, onShare)(this)
                }
                // Resetting the link asks for confirmation first.
                RowsCard { InviteLinkResetRow(resetConfirm)(this) }
                // The label text comes from the request count, so it updates as requests are
                // answered and the state reloads.
                SectionLabel(InviteText.requests(state.requests.size), Modifier.padding(top = 8.dp))
                if (state.requests.isEmpty()) {
                    GlassCard(Modifier.fillMaxWidth()) {
                        Text(
                            "No one is waiting.",
                            color = Ice.dim,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 18.sp,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                } else {
                    // A non-empty list goes to InviteLinkRequestList along with the onAnswer
                    // callback.
                    RowsCard { InviteLinkRequestList(state, onAnswer)(this) }
                }
            }

            // Shown in every non-loading state, with or without a link.
            Text(
                "The link's key never reaches Frozen Chat servers. They only see an encrypted preview.",
                color = Ice.dim,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
            )
        }
    }

    // Confirming calls onReset directly. Only dismissal is wired here to clear the flag.
    ConfirmModal(
        open = resetConfirm.value,
        title = "Reset link?",
        body = "The current link stops working at once. People who have it can't use it any more.",
        confirmLabel = "Reset",
        onDismiss = { resetConfirm.value = false },
        onConfirm = onReset,
    )
    // Turning off is confirmed through this modal, and confirming calls the same onToggle with
    // false.
    ConfirmModal(
        open = turnOffConfirm.value,
        title = "Turn off invite link?",
        body = "The link stops working and waiting requests are dropped.",
        confirmLabel = "Turn off",
        onDismiss = { turnOffConfirm.value = false },
        onConfirm = { onToggle(false) },
    )
    // Reads notAdded from state, and dismissal clears it through the view model.
    NotAddedModal(notAdded = state.notAdded, onDismiss = onDismissNotAdded)
}

/**
 * Row layout: the avatar, then a text column weighted to take the leftover width so both buttons
 * keep their size, then Decline and Approve.
 */
@Composable
internal fun RequestRow(r: JoinRequester, busy: Boolean, onAnswer: (Boolean) -> Unit) {
 Row(
 modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
 verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
 Avatar(name = r.title, size = 36.dp, imagePath = r.avatarPath)
 Column(Modifier.weight(1f)) {
 // One line only; long titles end in an ellipsis.
 Text(r.title, color = Ice.text, fontSize = 14.sp, lineHeight = 20.sp, maxLines = 1,
 overflow = TextOverflow.Ellipsis)
 // The handle is shown only when it isn't already the title.
 if (r.username != null && "@${r.username}" != r.title) {
 Text("@${r.username}", color = Ice.dim, fontSize = 11.sp, lineHeight = 16.sp, maxLines = 1)
 }
 }
 // While busy, Decline is disabled and Approve shows its loading state instead, so a second answer
 // can't be sent from this row.
 IceButton("Decline", { onAnswer(false) }, kind = IceButtonKind.Ghost, enabled = !busy,
 size = IceButtonSize.Sm, fullWidth = false)
 IceButton("Approve", { onAnswer(true) }, loading = busy, size = IceButtonSize.Sm, fullWidth = false)
 }
}

/**
 * Group join link screen.
 * Resolves and previews the link and offers Ask to Join. State is derived in
 * [JoinLinkViewModel] and read via collectAsState; the effects merely call `vm.load()`.
 */
@Composable
fun JoinGroupLinkScreen(url: String, onBack: () -> Unit, onOpenGroup: (String) -> Unit) {
    // Read once per composition and used both for the repository and for the app-wide event
    // stream.
    val core = core()
    // Recreated only when the url changes. describeError turns failures into display text, and the
    // isGone predicate classifies only IceException.NotFound.
    val vm = remember(url) {
        JoinLinkViewModel(
            repo = core.inviteLinks,
            url = url,
            errorText = { describeError(it) },
            isGone = { it is IceException.NotFound },
        )
    }
    // Asks and retries launched here are cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Resolve once; then watch the pending row so the group screen opens
    // the moment the owner's inbox approves the ask.
    LaunchedEffect(url) {
        vm.load()
        core.events.collect { ev ->
            if (ev is IceEvent.GroupLinkAnswer) vm.load()
        }
    }
    val state by vm.state.collectAsState()

    // Joined but the preview has no group yet: resolve the link again.
    LaunchedEffect(state.status) {
        if (state.status == AskState.Joined && state.preview?.groupId == null) vm.load()
    }

    BackHandler(onBack = onBack)
    // Ask and retry both run in the screen's scope; opening the group and going back are passed
    // through unchanged.
    JoinGroupLinkContent(
        state = state,
        onBack = onBack,
        onAsk = { scope.launch { vm.ask() } },
        onOpenGroup = onOpenGroup,
        onRetry = { scope.launch { vm.load() } },
    )
}

// Join-group content screen: page header, then the loading, gone, not-found or preview state.
@Composable
fun JoinGroupLinkContent(
    state: JoinLinkState,
    onBack: () -> Unit,
    onAsk: () -> Unit,
    onOpenGroup: (groupId: String) -> Unit,
    onRetry: () -> Unit,
) {
    IceBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PageHeader(
                title = "Join group",
                onBack = onBack,
            )
            Spacer(Modifier.height(12.dp))

            // Copied into a local so the when branches can smart-cast it to non-null.
            val preview = state.preview
            // Branch order matters. A reload with a preview already present falls through to the
            // preview card, and gone wins over not-found. Example: loading=false, gone=false,
            // preview=null selects the not-found card.
            when {
                // Still resolving the link and no preview yet.
                state.loading && preview == null -> Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(48.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Spinner()
                }

                // The link is no longer active.
                state.gone -> GlassCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(20.dp)) {
                    JoinGroupLinkGoneContent(onBack = onBack)
                }

                // Not loading and no preview: the link could not be resolved.
                preview == null -> GlassCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(20.dp)) {
                    JoinGroupLinkNotFoundContent(state = state, onRetry = onRetry)
                }

                // Rich preview with its action area.
                else -> PreviewCard(
                    state = state,
                    p = preview,
                    onBack = onBack,
                    onAsk = onAsk,
                    onOpenGroup = onOpenGroup,
                )
            }
        }
    }
}

/** The link no longer works: why, and the way back. */
@Composable
private fun JoinGroupLinkGoneContent(onBack: () -> Unit) {
    // Centered column: the gone message, a hint, then a ghost Back button that calls the same
    // onBack as the header.
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            InviteText.GONE, color = Ice.text, fontSize = 16.sp,
            fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, lineHeight = 22.sp,
        )
        Text(InviteText.GONE_HINT, color = Ice.dim, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 18.sp)
        Spacer(Modifier.height(4.dp))
        IceButton("Back", onBack, kind = IceButtonKind.Ghost, size = IceButtonSize.Md)
    }
}

/** The link could not be opened: the error, and a retry. */
@Composable
private fun JoinGroupLinkNotFoundContent(state: JoinLinkState, onRetry: () -> Unit) {
    // The heading is fixed; the error line appears only when state.error is set. Try again calls
    // the screen's retry, which reloads.
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "Couldn't open this link", color = Ice.text, fontSize = 16.sp,
            fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, lineHeight = 22.sp,
        )
        state.error?.let {
            Text(it, color = Ice.danger, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 17.sp)
        }
        Spacer(Modifier.height(4.dp))
        IceButton("Try again", onRetry, size = IceButtonSize.Md)
    }
}

/**
 * Preview card for a group reached through an invite link: shows the group and,
 * depending on membership and the ask state, an open, done or ask-to-join action.
 */
@Composable
private fun PreviewCard(
    state: JoinLinkState,
    p: LinkPreview,
    onBack: () -> Unit,
    onAsk: () -> Unit,
    onOpenGroup: (String) -> Unit,
) {
    // The action area is picked in this order: a known groupId, then Pending, then Approved, then
    // everything else. A non-null groupId shows Open group whatever the status.
    GlassCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(20.dp)) {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A blank or whitespace-only title falls back to "Group" for both the avatar and the
            // heading.
            Avatar(p.title.ifBlank { "Group" }, size = 96.dp, glow = true, imagePath = p.photoPath)
            Spacer(Modifier.height(4.dp))
            Text(
                p.title.ifBlank { "Group" }, color = Ice.text, fontSize = 22.sp,
                fontWeight = FontWeight.Light, textAlign = TextAlign.Center, lineHeight = 28.sp,
            )
            // The member count is formatted by InviteText.members.
            Text(
                "Group \u00b7 " + InviteText.members(p.memberCount),
                color = Ice.dim, fontSize = 12.sp, lineHeight = 16.sp,
            )
            Spacer(Modifier.height(12.dp))
            val groupId = p.groupId
            if (groupId != null) {
                Text(
                    "You're in this group", color = Ice.text, fontSize = 14.sp,
                    fontWeight = FontWeight.Medium, lineHeight = 20.sp,
                )
                Spacer(Modifier.height(4.dp))
                // The click lambda is remembered per onOpenGroup and groupId, so recompositions
                // keep the same instance. It captures the local non-null groupId.
                IceButton("Open group", remember(onOpenGroup, groupId) { { onOpenGroup(groupId) } }, size = IceButtonSize.Md)
            } else if (state.status == AskState.Pending) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    IceIcon(IceIcons.check, size = 18.dp, tint = Ice.accent)
                    Text(
                        "Request sent", color = Ice.text, fontSize = 15.sp,
                        fontWeight = FontWeight.Medium, lineHeight = 21.sp,
                    )
                }
                // Uses the raw title, without the "Group" fallback applied above.
                Text(
                    InviteText.sent(p.title), color = Ice.dim, fontSize = 12.sp,
                    textAlign = TextAlign.Center, lineHeight = 18.sp,
                )
                Spacer(Modifier.height(4.dp))
                IceButton("Done", onBack, kind = IceButtonKind.Ghost, size = IceButtonSize.Md)
            } else if (state.status == AskState.Approved) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Spinner(16.dp)
                    // Approved shows only a spinner and no button; the join itself is finished
                    // elsewhere.
                    Text("Approved. Joining\u2026", color = Ice.text, fontSize = 14.sp, lineHeight = 20.sp)
                }
            } else {
                // Every status not matched above lands here, including Joined while groupId is
                // still null. Declined adds a notice and hides the ask button below.
                if (state.status == AskState.Declined) {
                    Text(
                        "Your request wasn't approved.", color = Ice.danger, fontSize = 13.sp,
                        textAlign = TextAlign.Center, lineHeight = 19.sp,
                    )
                }
                Text(
                    "An admin approves everyone who asks to join.", color = Ice.dim, fontSize = 12.sp,
                    textAlign = TextAlign.Center, lineHeight = 18.sp,
                )
                state.error?.let {
                    Text(it, color = Ice.danger, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 17.sp)
                }
                Spacer(Modifier.height(4.dp))
                // A declined request cannot be sent again from here.
                if (state.status != AskState.Declined) {
                    // Enabled only when canAsk is true, with busy shown as the button's loading
                    // state.
                    IceButton(
                        "Ask to join", onAsk, enabled = state.canAsk, loading = state.busy,
                        size = IceButtonSize.Md,
                    )
                }
            }
        }
    }
    // Emitted as a sibling after the card, so it appears in the caller's Column below the preview
    // card.
    Text(
        "Members and messages are end-to-end encrypted. Frozen Chat servers never see them.",
        Modifier.fillMaxWidth().padding(top = 4.dp),
        color = Ice.dim, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 17.sp,
    )
}

@Preview
@Composable
private fun JoinSentGlacierPreview() {
    // Sets the Pending status on the preview object, while the card's branches read the state's
    // own status.
    IceChatTheme(IceAppearance(IcePalettes.glacier)) {
        JoinGroupLinkContent(
            JoinLinkState(loading = false, preview = samplePreview.copy(status = AskState.Pending)),
            {}, {}, {}, {},
        )
    }
}

@Preview
@Composable
private fun JoinGoneDarkPreview() {
    IceChatTheme(IceAppearance(IcePalettes.ice)) {
        // gone=true with no preview and loading=false selects the gone card.
        JoinGroupLinkContent(
            JoinLinkState(loading = false, gone = true),
            {}, {}, {}, {},
        )
    }
}

/**
 * Invite link content with a fixed title and no-op callbacks, for previews.
 */
@Composable
private fun InviteLinkSample(state: InviteLinkState) {
    // Fixed title "Book club" with every callback a no-op, so the invite-link previews differ only
    // in the state passed in.
    InviteLinkContent(state, "Book club", {}, {}, {}, {}, {}, { _, _ -> }, {}, {})
}

/**
 * Preview entry points for tooling.
 */
@Preview(name = "Invite · on · dark")
@Composable
private fun InviteLinkOnDarkPreview() {
    // Link plus two requests: the actions card, reset row and a filled request list.
    IceChatTheme(IceAppearance(IcePalettes.ice)) { InviteLinkSample(InviteLinkState(loading = false, link = sampleLink, requests = sampleRequests)) }
}

@Preview(name = "Invite · on · Glacier")
@Composable
private fun InviteLinkOnGlacierPreview() {
    // Link but no requests, so the request section shows "No one is waiting."
    IceChatTheme(IceAppearance(IcePalettes.glacier)) {
        InviteLinkSample(
            InviteLinkState(loading = false, link = sampleLink),
        )
    }
}

@Preview(name = "Invite · off · dark")
@Composable
private fun InviteLinkOffDarkPreview() {
    // No link: only the header, toggle row and footer are drawn.
    IceChatTheme(IceAppearance(IcePalettes.ice)) { InviteLinkSample(InviteLinkState(loading = false)) }
}

@Preview(name = "Join · ask · dark")
@Composable
private fun JoinAskDarkPreview() {
    // Uses the sample preview unchanged; which action area appears depends on that preview's
    // groupId and the state's default status.
    IceChatTheme(IceAppearance(IcePalettes.ice)) {
        JoinGroupLinkContent(
            JoinLinkState(loading = false, preview = samplePreview),
            {}, {}, {}, {},
        )
    }
}
