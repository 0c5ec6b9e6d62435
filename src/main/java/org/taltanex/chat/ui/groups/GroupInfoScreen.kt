package org.taltanex.chat.ui.groups

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import org.taltanex.chat.data.groups.GroupMember
import org.taltanex.chat.data.groups.GroupStatus
import org.taltanex.chat.data.groups.InviteLinksRepository
import org.taltanex.chat.ui.chats.MuteFor
import org.taltanex.chat.ui.chats.isMuted
import org.taltanex.chat.ui.components.Avatar
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.IceInput
import org.taltanex.chat.ui.components.IceModal
import org.taltanex.chat.ui.components.IceBackground
import org.taltanex.chat.ui.components.SectionLabel
import org.taltanex.chat.ui.components.Spinner
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.settings.RowDivider
import org.taltanex.chat.ui.settings.RowsCard
import org.taltanex.chat.ui.theme.Ice

/** Puts the invite link's at-a-glance line ("On · 2 requests") into [linkRow]; "" while unknown. */
internal fun refresh(scope: CoroutineScope, links: InviteLinksRepository, groupId: String, linkRow: MutableState<String>) {
    scope.launch {
        val on = runCatching { links.link(groupId) }.getOrNull() != null
        val requests = if (on) runCatching { links.requests(groupId).size }.getOrDefault(0) else 0
        linkRow.value = InviteText.infoRow(on, requests)
    }
}

/**
 * Group info: photo, name and description, the members with their roles, the invite link,
 * who may do what, the timer, mute, and leaving or deleting the chat. Every change goes through
 * [GroupOp] and [GroupOpHandler]; the screen reloads on every change to this group.
 */
@Composable
fun GroupInfoScreen(groupId: String, actions: GroupInfoActions) {
    val core = core()
    val repo = groupsRepository()
    val vm = remember(groupId) { GroupInfoViewModel(repo, groupId, FriendlyErrorText) }
    val state by vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val linkRow = remember(groupId) { mutableStateOf("") }
    val adding = remember { mutableStateOf(false) }
    val sheetFor = remember { mutableStateOf<GroupMember?>(null) }
    val editing = remember { mutableStateOf(false) }
    val muting = remember { mutableStateOf(false) }
    val confirming = remember { mutableStateOf<GroupOp?>(null) }

    LaunchedEffect(groupId) {
        vm.load()
        GroupIdFilterFlow(repo.changes, groupId).collect(GroupInfoLoadCollector(vm))
    }
    LaunchedEffect(groupId) {
        refresh(this, core.inviteLinks, groupId, linkRow)
        GroupIdFilterFlow(merge(repo.changes, core.inviteLinks.requestChanges), groupId)
            .collect(InviteLinkRefreshCollector(this, core.inviteLinks, groupId, linkRow))
    }
    state.error?.let { LaunchedEffect(it) { ClearErrorAfterDelay(vm::clearError).invoke(this) } }

    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { pickPhoto(vm, context, uri) }
    }
    val onDo: (GroupOp) -> Unit = { op -> scope.launch { GroupOpHandler(op, vm, pick, actions).run() } }
    BackHandler(onBack = actions.onBack)

    IceBackground {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PageHeader("Group info", actions.onBack)
            val g = state.group
            if (g == null) {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    if (state.loading) Spinner() else Text(state.error ?: "This group isn't on this phone.", color = Ice.dim, fontSize = 13.sp)
                }
                return@Column
            }

            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Avatar(g.title, size = 96.dp, glow = true, imagePath = g.avatarPath)
                Text(g.title, color = Ice.text, fontSize = 22.sp, fontWeight = FontWeight.Light, textAlign = TextAlign.Center, lineHeight = 28.sp)
                Text("Group \u00b7 " + GroupText.members(g.memberCount), color = Ice.dim, fontSize = 12.sp, lineHeight = 16.sp)
                if (g.description.isNotBlank()) {
                    Text(g.description, color = Ice.text, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 19.sp)
                }
            }
            state.error?.let { Text(it, color = Ice.danger, fontSize = 12.sp, lineHeight = 16.sp) }

            if (!g.accepted) StrangerInviteCard(g) { onDo(GroupOp.Invite(it)) }
            g.movedTo?.let { to -> GroupSystemNotice("This group moved to a new group", "Open") { onDo(GroupOp.OpenGroup(to)) } }
            when (g.status) {
                GroupStatus.Left -> GroupSystemNotice("You left this group")
                GroupStatus.Removed -> GroupSystemNotice("You were removed from this group")
                else -> Unit
            }

            if (g.canEditInfo && g.active) {
                RowsCard {
                    MemberActionRow(IceIcons.edit, "Edit name and description") { editing.value = true }
                    RowDivider()
                    MemberActionRow(IceIcons.image, "Change photo") { onDo(GroupOp.PickPhoto) }
                    if (g.avatarPath != null) {
                        RowDivider()
                        MemberActionRow(IceIcons.close, "Remove photo", tint = Ice.danger) { onDo(GroupOp.RemovePhoto) }
                    }
                }
            }

            SectionLabel(GroupText.members(g.memberCount))
            if (g.memberCount > 6) IceInput(state.memberQuery, vm::setMemberQuery, placeholder = "Search members", icon = IceIcons.search)
            RowsCard { with(GroupMembersCard(g, state, adding, sheetFor)) { Content() } }
            if (g.pending.isNotEmpty()) {
                SectionLabel("Being added")
                RowsCard { with(GroupPendingCard(g, onDo)) { Content() } }
            }

            if (g.amAdmin && g.active) {
                SectionLabel("Settings")
                RowsCard { GroupInfoRowsCardContent(linkRow.value.ifEmpty { null }, { actions.onInviteLink(g.title) }, g, onDo).invoke(this) }
            }
            if (g.needsRepair && g.amAdmin) {
                RowsCard { MemberActionRow(IceIcons.shield, "Repair group", "Moves everyone to a fresh copy of this group") { onDo(GroupOp.Repair) } }
            }

            RowsCard {
                val muted = isMuted(g.mutedUntil)
                MemberActionRow(IceIcons.muted, if (muted) "Muted \u00b7 unmute" else "Mute notifications") {
                    if (muted) onDo(GroupOp.Mute(0uL)) else muting.value = true
                }
                if (g.active) {
                    RowDivider()
                    MemberActionRow(IceIcons.back, "Leave group", tint = Ice.danger) { confirming.value = GroupOp.Leave }
                }
                RowDivider()
                MemberActionRow(IceIcons.close, "Delete chat", tint = Ice.danger) { confirming.value = GroupOp.Delete }
            }
        }
    }

    // The member sheet: what may be done with one member.
    sheetFor.value?.let { m ->
        val a = vm.actionsFor(m)
        val close = { sheetFor.value = null }
        IceModal(true, m.title, close) {
            if (a.message) MemberActionRow(IceIcons.send, "Message") { close(); onDo(GroupOp.Message(m)) }
            MemberActionRow(IceIcons.search, "View profile") { close(); onDo(GroupOp.Profile(m)) }
            if (a.makeAdmin) MemberActionRow(IceIcons.shield, "Make admin") { close(); onDo(GroupOp.Admin(m, true)) }
            if (a.removeAdmin) MemberActionRow(IceIcons.shield, "Remove as admin") { close(); onDo(GroupOp.Admin(m, false)) }
            if (a.remove) MemberActionRow(IceIcons.close, "Remove from group", tint = Ice.danger) { close(); confirming.value = GroupOp.Remove(m) }
        }
    }

    // Adding members: pick among contacts not yet in the group.
    if (adding.value) {
        val picked = remember { mutableStateOf(emptyList<String>()) }
        IceModal(true, "Add members", { adding.value = false }) {
            if (state.addable.isEmpty()) {
                Text("Everyone in your contacts is already here.", color = Ice.dim, fontSize = 13.sp, lineHeight = 18.sp)
            } else {
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                    items(state.addable, key = { it.accountId }) { c ->
                        ContactRow(c, c.accountId in picked.value, false) { id ->
                            picked.value = if (id in picked.value) picked.value - id else picked.value + id
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            IceButton("Add", { adding.value = false; onDo(GroupOp.Add(picked.value)) }, enabled = picked.value.isNotEmpty(), size = IceButtonSize.Md)
        }
    }

    if (editing.value) {
        val g = state.group
        val title = remember { mutableStateOf(g?.title.orEmpty()) }
        val description = remember { mutableStateOf(g?.description.orEmpty()) }
        IceModal(true, "Edit group", { editing.value = false }) {
            IceInput(title.value, { title.value = it }, label = "Group name")
            Spacer(Modifier.height(12.dp))
            IceInput(description.value, { description.value = it }, label = "Description (optional)", singleLine = false, minLines = 2, maxLines = 5)
            Spacer(Modifier.height(16.dp))
            IceButton("Save", { editing.value = false; onDo(GroupOp.Edit(title.value, description.value)) }, size = IceButtonSize.Md)
        }
    }

    IceModal(muting.value, "Mute notifications", { muting.value = false }) {
        MuteFor.entries.forEach { m ->
            MemberActionRow(IceIcons.muted, m.label) {
                muting.value = false
                onDo(GroupOp.Mute(m.until(System.currentTimeMillis().toULong())))
            }
        }
    }

    val op = confirming.value
    ConfirmModal(
        open = op != null,
        title = when (op) { GroupOp.Leave -> "Leave group?"; is GroupOp.Remove -> "Remove ${op.member.title}?"; else -> "Delete chat?" },
        body = when (op) {
            GroupOp.Leave -> vm.heirIfLastAdmin()?.let { "You're the last admin, so ${it.title} becomes admin. You won't get new messages." }
                ?: "You won't get new messages from this group."
            is GroupOp.Remove -> "They stop getting the group's messages."
            else -> "The group's messages are deleted from this phone."
        },
        confirmLabel = when (op) { GroupOp.Leave -> "Leave"; is GroupOp.Remove -> "Remove"; else -> "Delete" },
        onDismiss = { confirming.value = null },
        onConfirm = { op?.let(onDo) },
    )
    NotAddedModal(state.notAdded) { onDo(GroupOp.DismissNotAdded) }
}
