package org.taltanex.chat.ui.chats

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.data.Core
import org.taltanex.chat.ui.components.Avatar
import org.taltanex.chat.ui.components.GlassCard
import org.taltanex.chat.ui.components.IceBackground
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIconDef
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.IceModal
import org.taltanex.chat.ui.components.PillOption
import org.taltanex.chat.ui.components.PillSelect
import org.taltanex.chat.ui.components.SectionLabel
import org.taltanex.chat.ui.components.TierBadge
import org.taltanex.chat.ui.components.VerifiedBadge
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.settings.ChatWallpaperScreen
import org.taltanex.chat.ui.settings.RowDivider
import org.taltanex.chat.ui.settings.RowsCard
import org.taltanex.chat.ui.theme.Ice

/**
 * A contact's profile: message and call buttons, the disappearing-message timer, mute, the
 * safety number and chat wallpaper rows, block and delete.
 */
@Composable
fun ContactProfileScreen(
    peerId: ByteArray,
    onBack: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenVerify: () -> Unit,
    onCall: (video: Boolean) -> Unit,
) {
    val core = core()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val contact = remember { mutableStateOf<Conversation?>(null) }
    val timer = remember { mutableStateOf(0u) }
    val timerError = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val muting = remember { mutableStateOf(false) }
    val confirmBlock = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val deleteError = remember { mutableStateOf<String?>(null) }
    val wallpaper = remember { mutableStateOf(false) }
    LaunchedEffect(peerId.contentHashCode()) {
        refreshContact(core, peerId, contact)
        timer.value = contact.value?.expireTimer ?: 0u
    }
    // The chat wallpaper row opens this chat's wallpaper editor in place of the profile.
    if (wallpaper.value) {
        BackHandler { wallpaper.value = false }
        ChatWallpaperScreen(peerId) { wallpaper.value = false }
        return
    }

    val c = contact.value
    val blocked = c?.blocked == true
    IceBackground {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            RoundIconButton(IceIcons.back, "Back", onBack)
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Avatar(name = c.shownName(), imagePath = c?.avatarPath, size = 88.dp, glow = true)
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(c.shownName(), color = Ice.text, fontSize = 20.sp, lineHeight = 28.sp)
                    TierBadge(c?.badge)
                    if (c?.verified == true) VerifiedBadge()
                }
                c.handle()?.let { Text(it, color = Ice.dim, fontSize = 13.sp, lineHeight = 18.sp) }
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    RoundIconButton(IceIcons.chats, "Message", onOpenChat, filled = true, size = 48.dp)
                    RoundIconButton(IceIcons.calls, "Voice call", { onCall(false) }, size = 48.dp)
                    RoundIconButton(IceIcons.video, "Video call", { onCall(true) }, size = 48.dp)
                }
            }

            SectionLabel("Disappearing messages")
            GlassCard(Modifier.fillMaxWidth()) {
                PillSelect(
                    options = TimerOptions.map { PillOption(it.first.toString(), it.second) },
                    value = timer.value.toString(),
                    onChange = { v ->
                        val before = timer.value
                        timer.value = v.toUInt()
                        scope.launch { applyExpireTimer(core, peerId, v.toUInt(), timer, before, timerError) }
                    },
                )
                timerError.value?.let { ErrorLine(it) }
            }

            SectionLabel("Chat")
            RowsCard {
                val muted = isMuted(c?.mutedUntil ?: 0uL)
                ProfileRow(IceIcons.muted, if (muted) "Muted \u00b7 unmute" else "Mute notifications", {
                    if (muted) scope.launch { setMuted(core, peerId, 0uL, contact, error) } else muting.value = true
                })
                RowDivider()
                ChatWallpaperRow(wallpaper)
            }

            SectionLabel("Security")
            RowsCard {
                SafetyNumberRows(onOpenVerify)
            }

            RowsCard {
                ProfileRow(IceIcons.block, if (blocked) "Unblock" else "Block", { confirmBlock.value = true }, Ice.danger)
                RowDivider()
                ProfileRow(IceIcons.close, "Delete chat", { confirmDelete.value = true }, Ice.danger)
            }
            error.value?.let { ErrorLine(it) }
        }
    }

    IceModal(open = muting.value, title = "Mute notifications", onClose = { muting.value = false }) {
        MuteFor.entries.forEach { m ->
            ProfileRow(IceIcons.muted, m.label, {
                muting.value = false
                scope.launch { setMuted(core, peerId, m.until(System.currentTimeMillis().toULong()), contact, error) }
            })
        }
    }

    IceModal(
        open = confirmBlock.value,
        title = if (blocked) "Unblock" else "Block",
        onClose = { confirmBlock.value = false },
    ) {
        Text(
            if (blocked) "They will be able to message and call you again."
            else "They won't be able to message or call you, and won't be told.",
            color = Ice.dim, fontSize = 13.sp, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(20.dp))
        IceButton(
            if (blocked) "Unblock" else "Block",
            {
                val action = SetBlockedAction(busy, error, core, peerId, !blocked, { confirmBlock.value = false }) {
                    scope.launch { refreshContact(core, peerId, contact) }
                }
                scope.launch { action.execute() }
            },
            kind = IceButtonKind.Danger,
            loading = busy.value,
        )
    }

    IceModal(open = confirmDelete.value, title = "Delete chat", onClose = { confirmDelete.value = false }) {
        Text("Deletes every message with them on this device.", color = Ice.dim, fontSize = 13.sp, lineHeight = 19.sp)
        deleteError.value?.let { ErrorLine(it) }
        Spacer(Modifier.height(20.dp))
        IceButton(
            "Delete",
            { scope.launch { deleteContact(deleting, core, peerId, context, onBack, confirmDelete, deleteError) } },
            kind = IceButtonKind.Danger,
            loading = deleting.value,
        )
    }
}

/** Reads the contact for [peer] into [state]; it keeps its value when the core call fails. */
internal suspend fun refresh(core: Core, peer: ByteArray, state: MutableState<Conversation?>) {
    state.value = runCatching { core.client.contact(peer) }.getOrNull() ?: state.value
}

/** Mutes the chat until [until] (0 unmutes), then reloads the contact. */
private suspend fun setMuted(core: Core, peer: ByteArray, until: ULong, contact: MutableState<Conversation?>, error: MutableState<String?>) {
    runCatching { core.client.setMuted(peer, until) }.onFailure { error.value = describeError(it) }
    refreshContact(core, peer, contact)
}

/** A tappable row of the profile's cards: icon and label. */
@Composable
internal fun ProfileRow(icon: IceIconDef, label: String, onClick: () -> Unit, tint: Color = Ice.text) {
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IceIcon(icon, size = 18.dp, tint = if (tint == Ice.text) Ice.soft else tint)
        Text(label, color = tint, fontSize = 14.sp, lineHeight = 20.sp)
    }
}

@Composable
private fun ErrorLine(text: String) {
    Text(text, color = Ice.danger, fontSize = 12.sp, lineHeight = 16.sp, modifier = Modifier.padding(top = 8.dp))
}
