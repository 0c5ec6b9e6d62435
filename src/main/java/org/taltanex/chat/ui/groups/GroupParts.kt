package org.taltanex.chat.ui.groups

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.data.Core
import org.taltanex.chat.data.groups.CoreGroupsRepository.Companion.toApp
import org.taltanex.chat.data.groups.GroupAccess
import org.taltanex.chat.data.groups.GroupContact
import org.taltanex.chat.data.groups.GroupDetails
import org.taltanex.chat.data.groups.GroupInviteAction
import org.taltanex.chat.data.groups.GroupMember
import org.taltanex.chat.data.groups.GroupReadBy
import org.taltanex.chat.data.groups.GroupStatus
import org.taltanex.chat.data.groups.GroupsRepository
import org.taltanex.chat.data.groups.NotAddedMember
import org.taltanex.chat.ui.chats.RoundIconButton
import org.taltanex.chat.ui.chats.clockTime
import org.taltanex.chat.ui.components.Avatar
import org.taltanex.chat.ui.components.GlassCard
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIconDef
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.IceModal
import org.taltanex.chat.ui.components.PillOption
import org.taltanex.chat.ui.components.PillSelect
import org.taltanex.chat.ui.components.PillSize
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.iceFont

/** The app's groups repository, from the shared [Core]. */
@Composable
fun groupsRepository(): GroupsRepository = core().groups

/** The group rows of the chat list, newest first as the core lists them. */
suspend fun Core.groupRows(): List<GroupRowItem> = client.chatList().mapNotNull { c ->
    val id = (c.id as? ConversationId.Group)?.groupId ?: return@mapNotNull null
    GroupRowItem(
        id = id.hex(),
        title = c.title ?: "Group",
        avatarPath = c.avatarPath,
        memberCount = c.memberCount.toInt(),
        unread = c.unread.toInt(),
        lastAt = c.lastAt?.toLong() ?: 0L,
        lastLine = GroupText.lastLine(null, c.lastBody),
        mutedUntil = c.mutedUntil,
        pinned = c.state.pinned,
        request = !c.accepted,
        status = c.groupState?.toApp() ?: GroupStatus.Active,
    )
}

/** A sub-screen header: back, the title, and optional trailing content. */
@Composable
fun PageHeader(title: String, onBack: () -> Unit, trailing: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoundIconButton(IceIcons.back, "Back", onBack)
        Text(
            title.uppercase(),
            modifier = Modifier.weight(1f),
            color = Ice.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = iceFont(TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Light, letterSpacing = 0.2.em, lineHeight = 28.sp)),
        )
        trailing()
    }
}

/** Asks before an action that cannot be undone; confirming closes it and runs [onConfirm]. */
@Composable
fun ConfirmModal(
    open: Boolean,
    title: String,
    body: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    IceModal(open, title, onDismiss) {
        Text(body, color = Ice.text, fontSize = 14.sp, lineHeight = 21.sp)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IceButton("Cancel", onDismiss, Modifier.weight(1f), kind = IceButtonKind.Ghost, size = IceButtonSize.Md)
            IceButton(
                confirmLabel, { onDismiss(); onConfirm() }, Modifier.weight(1f),
                kind = IceButtonKind.Danger, size = IceButtonSize.Md,
            )
        }
    }
}

/** Members that could not be added, reason by reason; shown while the list is not empty. */
@Composable
fun NotAddedModal(notAdded: List<NotAddedMember>, onDismiss: () -> Unit) {
    IceModal(notAdded.isNotEmpty(), GroupText.notAddedTitle(notAdded), onDismiss) {
        Text(GroupText.notAddedText(notAdded), color = Ice.text, fontSize = 14.sp, lineHeight = 21.sp)
        Spacer(Modifier.height(16.dp))
        IceButton("OK", onDismiss, size = IceButtonSize.Md)
    }
}

/** An invitation from someone you have no chat with: join, delete, or block them. */
@Composable
fun StrangerInviteCard(g: GroupDetails, onAction: (GroupInviteAction) -> Unit) {
    GlassCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "${g.inviter?.title ?: "Someone"} invited you to \u201c${g.title}\u201d",
                color = Ice.text, fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium,
            )
            Text(
                "You don't have a chat with them yet.",
                color = Ice.dim, fontSize = 12.sp, lineHeight = 17.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                IceButton("Block", { onAction(GroupInviteAction.Block) }, Modifier.weight(1f), kind = IceButtonKind.Danger, size = IceButtonSize.Md)
                IceButton("Delete", { onAction(GroupInviteAction.Delete) }, Modifier.weight(1f), kind = IceButtonKind.Ghost, size = IceButtonSize.Md)
                IceButton("Join", { onAction(GroupInviteAction.Join) }, Modifier.weight(1f), size = IceButtonSize.Md)
            }
        }
    }
}

/** A roster row: avatar, name, handle, and the admin tag. */
@Composable
internal fun MemberRow(m: GroupMember, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(m.title, size = 36.dp, imagePath = m.avatarPath)
        Column(Modifier.weight(1f)) {
            Text(m.title, color = Ice.text, fontSize = 14.sp, lineHeight = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            m.handle?.takeIf { m.displayName != null || m.isMe }?.let { Text(it, color = Ice.dim, fontSize = 11.sp, lineHeight = 16.sp, maxLines = 1) }
        }
        if (m.isAdmin) Text("Admin", color = Ice.soft, fontSize = 11.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium)
    }
}

/** An action row in a group card or sheet: icon, title, optional second line. */
@Composable
internal fun MemberActionRow(icon: IceIconDef, title: String, sub: String? = null, tint: Color = Ice.text, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IceIcon(icon, size = 18.dp, tint = if (tint == Ice.text) Ice.soft else tint)
        Column(Modifier.weight(1f)) {
            Text(title, color = tint, fontSize = 14.sp, lineHeight = 20.sp)
            sub?.let { Text(it, color = Ice.dim, fontSize = 11.sp, lineHeight = 16.sp) }
        }
    }
}

/** An invitee still waiting to be added, with why. */
@Composable
internal fun PendingRow(p: NotAddedMember) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(p.label, size = 36.dp)
        Column(Modifier.weight(1f)) {
            Text(p.label, color = Ice.text, fontSize = 14.sp, lineHeight = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(GroupText.waitingWhy(p), color = Ice.dim, fontSize = 11.sp, lineHeight = 16.sp)
        }
    }
}

/** Who may do one thing in the group: everyone or only admins. */
@Composable
internal fun AccessRow(label: String, value: GroupAccess, onChange: (GroupAccess) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(label, color = Ice.text, fontSize = 14.sp, lineHeight = 20.sp)
        PillSelect(
            options = listOf(PillOption(GroupAccess.All.name, "All members"), PillOption(GroupAccess.Admins.name, "Only admins")),
            value = value.name,
            onChange = { onChange(GroupAccess.valueOf(it)) },
            size = PillSize.Sm,
        )
    }
}

/** The header's step marker: the pick counter, then the details step. */
@Composable
internal fun NewGroupSteps(state: NewGroupState) {
    Text(
        if (state.step == NewGroupState.Step.Pick) state.counter else "Details",
        color = Ice.dim, fontSize = 12.sp, lineHeight = 16.sp,
    )
}

/** One chip per picked person; tapping a chip unpicks them. */
@Composable
internal fun PickedChips(picked: List<GroupContact>, onToggle: (String) -> Unit) {
    picked.forEach { c ->
        Row(
            Modifier
                .clip(CircleShape)
                .background(Ice.accent.copy(alpha = 0.15f))
                .border(1.dp, Ice.accent.copy(alpha = 0.4f), CircleShape)
                .clickable(role = Role.Button) { onToggle(c.accountId) }
                .padding(start = 4.dp, end = 10.dp, top = 4.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(c.title, size = 20.dp, imagePath = c.avatarPath)
            Text(c.title, color = Ice.text, fontSize = 12.sp, lineHeight = 16.sp, maxLines = 1)
            IceIcon(IceIcons.close, size = 10.dp, tint = Ice.dim)
        }
    }
}

/** A contact that can be picked for a group. */
@Composable
internal fun ContactRow(contact: GroupContact, picked: Boolean, disabled: Boolean, onToggle: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .toggleable(picked, enabled = !disabled, role = Role.Checkbox) { onToggle(contact.accountId) }
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(contact.title, size = 36.dp, imagePath = contact.avatarPath)
        Column(Modifier.weight(1f)) {
            Text(
                contact.title, color = if (disabled) Ice.dim else Ice.text, fontSize = 14.sp, lineHeight = 20.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            contact.handle?.takeIf { contact.displayName != null }?.let {
                Text(it, color = Ice.dim, fontSize = 11.sp, lineHeight = 16.sp, maxLines = 1)
            }
        }
        if (picked) IceIcon(IceIcons.check, size = 18.dp, tint = Ice.accent)
    }
}

/** One reader in the message-info modal: who, and when they read it. */
@Composable
internal fun ReaderItem(reader: GroupReadBy.Reader) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(reader.member.title, size = 28.dp, imagePath = reader.member.avatarPath)
        Text(reader.member.title, Modifier.weight(1f), color = Ice.text, fontSize = 13.sp, lineHeight = 18.sp, maxLines = 1)
        Text(clockTime(reader.readAt), color = Ice.dim, fontSize = 11.sp, lineHeight = 16.sp)
    }
}

/** The picked image cut to its centre square, at most 512 px, as a JPEG in the cache; null when unreadable. */
suspend fun squareGroupPhoto(context: Context, uri: Uri): File? = withContext(Dispatchers.IO) {
    runCatching {
        val src = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return@runCatching null
        val side = minOf(src.width, src.height)
        val square = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
        val scaled = if (side > 512) Bitmap.createScaledBitmap(square, 512, 512, true) else square
        File.createTempFile("group", ".jpg", context.cacheDir).also { f ->
            f.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        }
    }.getOrNull()
}
