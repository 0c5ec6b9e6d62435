/*
 * Builds the two-step new-group flow: choosing contacts, then entering group details and creating
 * the group. NewGroupScreen owns a NewGroupViewModel, collects its state and turns the view-model
 * methods into callbacks. NewGroupContent is a stateless renderer that draws whichever step the
 * state names and reports every user action through those callbacks, so the previews can drive it
 * with fixed states. The photo picker, back handling and creation run through the screen's
 * coroutine scope. After creation, navigation happens either directly or when the not-added modal
 * is dismissed, depending on whether the state holds a created result.
 */
package org.taltanex.chat.ui.groups

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.taltanex.chat.data.groups.SampleGroups
import org.taltanex.chat.ui.chats.TimerOptions
import org.taltanex.chat.ui.components.Avatar
import org.taltanex.chat.ui.components.EmptyState
import org.taltanex.chat.ui.components.IceBackground
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.IceInput
import org.taltanex.chat.ui.components.PillOption
import org.taltanex.chat.ui.components.PillSelect
import org.taltanex.chat.ui.components.PillSize
import org.taltanex.chat.ui.components.SectionLabel
import org.taltanex.chat.ui.components.Spinner
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.IceAppearance
import org.taltanex.chat.ui.theme.IceChatTheme
import org.taltanex.chat.ui.theme.IcePalettes

/**
 * New group — two steps.
 *
 * 1. PICK PEOPLE — a chip row of picked members, a filter, and your contacts
 *    (only contacts can be added).
 * 2. DETAILS — group photo, name, description, disappearing timer. "Create"
 *    creates the group and opens it. Members that couldn't be added surface
 *    in [NotAddedModal].
 */
@Composable
fun NewGroupScreen(
    onBack: () -> Unit,
    /** open the new group's chat */
    onCreated: (chatId: String, title: String) -> Unit,
) {
    // The repository is read on every recomposition, but only the first value reaches the view
    // model, because the remember below has no keys.
    val repo = groupsRepository()
    // The view model lives as long as this composable stays in composition and is built once with
    // the repository and the error-text mapper. Leaving and re-entering the screen builds a fresh
    // one.
    val vm = remember { NewGroupViewModel(repo, FriendlyErrorText) }
    val scope = rememberCoroutineScope()
    // The context is captured here because GroupPhotoSquarer needs one, and it runs inside a
    // coroutine where composition locals can't be read.
    val uiCtx = LocalContext.current
    // Keying on Unit runs the initial load once per entry into composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }
    // Each emission of the view model's state flow recomposes the screen, and every branch below
    // reads this snapshot.
    val state by vm.state.collectAsState()

    // Photo: pick an image from the library and hand it to the view model.
    val pick = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) scope.launch { vm.setPhoto(GroupPhotoSquarer(uiCtx, uri).run()?.path) }
    }

    // Back from details returns to picking; from picking backs out of the screen.
    val backAction: () -> Unit = {
        when (state.step) {
            NewGroupState.Step.Details -> vm.back()
            NewGroupState.Step.Pick -> onBack()
        }
    }
    // The system back gesture uses the same action as the header's back arrow, so both behave the
    // same on each step.
    BackHandler(onBack = backAction)

    // View-model method references are passed straight through, and the content never touches the
    // view model itself.
    NewGroupContent(
        state = state,
        onBack = backAction,
        onQuery = vm::setQuery,
        onToggle = vm::toggle,
        onNext = vm::next,
        onTitle = vm::setTitle,
        onDescription = vm::setDescription,
        onTimer = vm::setTimer,
        onPickPhoto = {
            pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        onRemovePhoto = { vm.setPhoto(null) },
        onCreate = { scope.launch { vm.create()?.let { if (vm.state.value.created == null) onCreated(it, state.title.trim()) } } },
    )

    // Members that couldn't be added are listed; dismissing opens the new group.
    state.created?.let { created ->
        NotAddedModal(created.notAdded) { onCreated(created.id, state.title.trim()) }
    }
}

/**
 * Draws the screen from a NewGroupState plus callbacks and holds no state of its own apart from
 * the details scroll position. FlowRow needs the experimental layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NewGroupContent(
    state: NewGroupState,
    onBack: () -> Unit,
    onQuery: (String) -> Unit,
    onToggle: (String) -> Unit,
    onNext: () -> Unit,
    onTitle: (String) -> Unit,
    onDescription: (String) -> Unit,
    onTimer: (UInt) -> Unit,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
    onCreate: () -> Unit,
) {
    // The system-bar and IME insets are applied to the outer column. Because of imePadding, the
    // weighted middle area shrinks when the keyboard opens, so the bottom button stays visible.
    IceBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The step indicator goes into the header slot and reads the same state, so it follows
            // the current step.
            PageHeader("New group", onBack) {
                NewGroupSteps(state)
            }

            // Exactly one step's content is drawn. Both branches end with a full-width large
            // button below a weight(1f) area, which keeps the button pinned to the bottom.
            when (state.step) {
                NewGroupState.Step.Pick -> {
                    // Picked chips, above the filter.
                    if (state.picked.isNotEmpty()) {
                        // Chips use the same toggle as the contact rows, so tapping a chip
                        // deselects that contact. When nothing is picked, the row is omitted so it
                        // leaves no empty gap.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) { PickedChips(state.picked, onToggle) }
                    }
                    IceInput(
                        value = state.query,
                        onValueChange = onQuery,
                        placeholder = "Search by name or @username",
                        icon = IceIcons.search,
                    )

                    // Shown when the state reports the member cap was hit. The message is built
                    // from the cap value.
                    if (state.capHit) {
                        Text(
                            GroupText.capReached(state.cap),
                            color = Ice.danger,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                    }
                    // Any error from the view model is shown on the pick step above the list.
                    state.error?.let { Text(it, color = Ice.danger, fontSize = 12.sp, lineHeight = 16.sp) }

                    // The contact list.
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        // The order of these branches matters. While loading, the spinner wins
                        // even if contacts are empty. No contacts at all shows the empty state
                        // regardless of the query. Contacts that exist but are all filtered out
                        // show the no-match line with the trimmed query.
                        when {
                            state.loading -> Box(
                                Modifier.fillMaxWidth().padding(24.dp),
                                contentAlignment = Alignment.Center,
                            ) { Spinner() }

                            state.contacts.isEmpty() ->
                                EmptyState(
                                    "No contacts yet",
                                    body = "Groups are made with people you've accepted as contacts. Start a chat first.",
                                )

                            state.shown.isEmpty() ->
                                Text(
                                    "Nobody matches \u201C${state.query.trim()}\u201D.",
                                    modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                                    color = Ice.dim,
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center,
                                )

                            else -> {
                                // The list is full once the selection reaches GroupText.maxPick of
                                // the cap. Only unselected rows are then disabled, so picked
                                // people can still be removed.
                                val full = state.selected.size >= GroupText.maxPick(state.cap)
                                LazyColumn(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.spacedBy(2.dp),
                                ) {
                                    // Rows are keyed by accountId, so these ids must be unique in
                                    // the shown list. Lazy lists reject duplicate keys.
                                    items(state.shown, key = { it.accountId }) { c ->
                                        ContactRow(
                                            contact = c,
                                            picked = c.accountId in state.selected,
                                            disabled = full && c.accountId !in state.selected,
                                            onToggle = onToggle,
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // The label asks the user to pick people until at least one is selected.
                    // Whether the button works is decided separately by canContinue from the
                    // state.
                    IceButton(
                        text = if (state.selected.isEmpty()) "Pick people" else "Next",
                        onClick = onNext,
                        enabled = state.canContinue,
                        size = IceButtonSize.Lg,
                    )
                }

                NewGroupState.Step.Details -> {
                    // Scrollable details — photo, name, description, timer,
                    // members, encryption note. Create pins at the bottom.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Photo row.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            // The whole 72 dp circle is the tap target and opens the image picker
                            // whether or not a photo is already set, so picking again replaces it.
                            Box(
                                modifier = Modifier
                                    .size(72.dp)
                                    .clip(CircleShape)
                                    .clickable(role = Role.Button, onClick = onPickPhoto)
                                    .semantics { contentDescription = "Group photo" },
                                contentAlignment = Alignment.Center,
                            ) {
                                // The avatar's name argument falls back to "Group" while the title
                                // is blank.
                                if (state.photoPath != null) {
                                    Avatar(
                                        name = state.title.takeIf { it.isNotBlank() } ?: "Group",
                                        size = 72.dp,
                                        imagePath = state.photoPath,
                                    )
                                } else {
                                    // Placeholder circle with a camera icon, the same size as the
                                    // avatar so the row doesn't shift when a photo is added.
                                    Box(
                                        modifier = Modifier
                                            .size(72.dp)
                                            .clip(CircleShape)
                                            .background(Ice.surface)
                                            .border(1.dp, Ice.accent.copy(alpha = 0.4f), CircleShape),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        IceIcon(IceIcons.camera, size = 24.dp, tint = Ice.soft)
                                    }
                                }
                            }
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(
                                    if (state.photoPath == null) "Add a group photo (optional)" else "Group photo",
                                    color = Ice.text,
                                    fontSize = 14.sp,
                                    lineHeight = 20.sp,
                                )
                                // The remove link appears only once a photo is set. Otherwise a
                                // hint about square cropping and visibility is shown instead.
                                if (state.photoPath != null) {
                                    Text(
                                        "Remove photo",
                                        modifier = Modifier.clickable(role = Role.Button, onClick = onRemovePhoto),
                                        color = Ice.danger,
                                        fontSize = 12.sp,
                                        lineHeight = 16.sp,
                                    )
                                } else {
                                    Text(
                                        "Cropped to a square. Only members can see it.",
                                        color = Ice.dim,
                                        fontSize = 11.sp,
                                        lineHeight = 16.sp,
                                    )
                                }
                            }
                        }

                        IceInput(
                            value = state.title,
                            onValueChange = onTitle,
                            label = "Group name",
                            error = state.titleError,
                            placeholder = "Book club",
                        )
                        // The counter shows the trimmed length, so "  Book club " reads 9 / 64.
                        // The 64 is only displayed here, and any limit on the title is enforced
                        // elsewhere.
                        Text(
                            text = "${state.title.trim().length} / 64",
                            modifier = Modifier.fillMaxWidth(),
                            color = Ice.dim,
                            fontSize = 10.sp,
                            textAlign = TextAlign.End,
                            lineHeight = 14.sp,
                        )

                        // Multi-line input that grows from 2 to 5 visible lines.
                        IceInput(
                            value = state.description,
                            onValueChange = onDescription,
                            label = "Description (optional)",
                            placeholder = "What's this group about?",
                            singleLine = false,
                            minLines = 2,
                            maxLines = 5,
                        )

                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            SectionLabel("Disappearing messages")
                            // Timer options are pairs whose ids become pill ids via toString. The
                            // selection is matched by comparing state.timer.toString() with those
                            // ids, and the chosen id is parsed back with toUInt before being
                            // reported.
                            PillSelect(
                                options = TimerOptions.map { (id, label) -> PillOption(id.toString(), label) },
                                value = state.timer.toString(),
                                onChange = { onTimer(it.toUInt()) },
                                size = PillSize.Sm,
                            )
                        }

                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The count is one more than the picked list, so two picked contacts
                            // read "Members · 3".
                            SectionLabel("Members \u00B7 ${state.picked.size + 1}")
                            // The same chips and toggle as on the pick step, so removing a member
                            // here deselects them in the view model.
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) { PickedChips(state.picked, onToggle) }
                        }

                        Text(
                            "Messages in this group are end-to-end encrypted. Frozen Chat servers never see its name, photo or members' messages.",
                            color = Ice.dim,
                            fontSize = 11.sp,
                            lineHeight = 17.sp,
                        )
                    }

                    // Errors on the details step appear just above Create, outside the scrolling
                    // column, so they stay visible.
                    state.error?.let { Text(it, color = Ice.danger, fontSize = 12.sp, lineHeight = 16.sp) }
                    // The button's busy spinner follows state.busy, and canCreate decides whether
                    // it can be pressed.
                    IceButton(
                        text = "Create",
                        onClick = onCreate,
                        enabled = state.canCreate,
                        loading = state.busy,
                        size = IceButtonSize.Lg,
                    )
                }
            }
        }
    }
}

// ── Previews ─────────────────────────────────────────────────────────────────

@Composable
private fun NewGroupSample(step: NewGroupState.Step, capHit: Boolean = false) {
    // Sample state with contacts 0 and 2 selected, so SampleGroups.contacts needs at least three
    // entries. With capHit the cap drops to 3, and the details step gets a sample title.
    NewGroupContent(
        state = NewGroupState(
            loading = false,
            contacts = SampleGroups.contacts,
            selected = listOf(SampleGroups.contacts[0].accountId, SampleGroups.contacts[2].accountId),
            cap = if (capHit) 3 else 100,
            capHit = capHit,
            step = step,
            title = if (step == NewGroupState.Step.Details) "Book club" else "",
            description = "",
        ),
        onBack = {},
        onQuery = {},
        onToggle = {},
        onNext = {},
        onTitle = {},
        onDescription = {},
        onTimer = {},
        onPickPhoto = {},
        onRemovePhoto = {},
        onCreate = {},
    )
}

/**
 * The pick step on a dark background with the ice palette.
 */
@Preview(showBackground = true, backgroundColor = 0xFF05080D)
@Composable private fun NewGroupPickDarkPreview() =
    IceChatTheme(IceAppearance(IcePalettes.ice)) { NewGroupSample(NewGroupState.Step.Pick) }

/**
 * The pick step on a light background with the glacier palette.
 */
@Preview(showBackground = true, backgroundColor = 0xFFF2F7FB)
@Composable private fun NewGroupPickGlacierPreview() =
    IceChatTheme(IceAppearance(IcePalettes.glacier)) { NewGroupSample(NewGroupState.Step.Pick) }

/**
 * The details step with the ice palette and sample title.
 */
@Preview(showBackground = true, backgroundColor = 0xFF05080D)
@Composable private fun NewGroupDetailsDarkPreview() =
    IceChatTheme(IceAppearance(IcePalettes.ice)) { NewGroupSample(NewGroupState.Step.Details) }

/**
 * The details step with the glacier palette.
 */
@Preview(showBackground = true, backgroundColor = 0xFFF2F7FB)
@Composable private fun NewGroupDetailsGlacierPreview() =
    IceChatTheme(IceAppearance(IcePalettes.glacier)) { NewGroupSample(NewGroupState.Step.Details) }
