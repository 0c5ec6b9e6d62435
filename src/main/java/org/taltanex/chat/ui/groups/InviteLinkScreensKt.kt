package org.taltanex.chat.ui.groups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.taltanex.chat.data.groups.InviteLink
import org.taltanex.chat.data.groups.JoinRequester
import org.taltanex.chat.ui.components.GlassCard
import org.taltanex.chat.ui.components.IceBackground
import org.taltanex.chat.ui.components.SectionLabel
import org.taltanex.chat.ui.components.Spinner
import org.taltanex.chat.ui.settings.RowsCard
import org.taltanex.chat.ui.settings.SettingsRow
import org.taltanex.chat.ui.theme.Ice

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
    // Plain remember, not rememberSaveable, so an open confirmation is lost if the composition is
    // recreated.
    val resetConfirm = remember { mutableStateOf(false) }
    val turnOffConfirm = remember { mutableStateOf(false) }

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
            // The header comes before the loading check, so back stays available while the spinner
            // shows.
            PageHeader(title = "Invite link", onBack = onBack)

            if (state.loading) {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    Spinner()
                }
                // This leaves only the Column's content lambda. While loading, the rows, link card
                // and footer are skipped, but the modals below the Column are still composed.
                return@Column
            }

            // Turn the link on/off as a row, then -- when on -- the link card
            // under it.
            RowsCard {
                SettingsRow(
                    leadingIcon = Icons.Outlined.Link,
                    title = "Invite link",
                    subtitle = if (state.link != null) "On. Anyone with it can ask to join."
                               else "Off. Only admins can add people.",
                    trailing = {
                        StatusToggle(
                            on = state.link != null,
                            busy = state.working,
                            onToggle = { on -> if (on) onToggle(true) else turnOffConfirm.value = true },
                        )
                    },
                )
            }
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
                // Keyed on the message text, so a different error restarts the five-second timer.
                // If the error clears sooner, the effect leaves composition and is cancelled, so
                // onClearError is not called.
                LaunchedEffect(it) { delay(5_000); onClearError() }
            }

            // The link card, the reset row and the request list all depend on a non-null link, so
            // requests are never listed while the link is off.
            state.link?.let { link ->
                GlassCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(16.dp)) {
                    InviteLinkCard(
                        link = link,
                        title = title,
                        frozenCopyEnabled = state.frozenCopyEnabled,
                        working = state.working,
                        onCopy = { onCopy(link) },
                        onShare = { onShare(link) },
                    )
                }
                // Resetting the link asks for confirmation first.
                RowsCard {
                    SettingsRow(
                        title = "Reset link",
                        onClick = { resetConfirm.value = true },
                    )
                }
                // The label takes the count even when it is zero, so the section heading shows
                // with the empty-state card.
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
                    RowsCard {
                        val lastIndex = state.requests.lastIndex
                        state.requests.forEachIndexed { i, r ->
                            RequestCard(
                                requester = r,
                                working = state.working,
                                onApprove = { onAnswer(r, true) },
                                onDecline = { onAnswer(r, false) },
                                showDivider = i < lastIndex,
                            )
                        }
                    }
                }
            }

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

    // The modals sit outside IceBackground, so they overlay the whole screen rather than scrolling
    // with the Column.
    ConfirmModal(
        open = resetConfirm.value,
        title = "Reset link?",
        body = "The current link stops working at once. People who have it can't use it any more.",
        confirmLabel = "Reset",
        onDismiss = { resetConfirm.value = false },
        onConfirm = onReset,
    )
    ConfirmModal(
        open = turnOffConfirm.value,
        title = "Turn off invite link?",
        body = "The link stops working and waiting requests are dropped.",
        confirmLabel = "Turn off",
        onDismiss = { turnOffConfirm.value = false },
        onConfirm = { onToggle(false) },
    )
    // Driven by state.notAdded, so closing it goes through onDismissNotAdded and not through local
    // state.
    NotAddedModal(notAdded = state.notAdded, onDismiss = onDismissNotAdded)
}
