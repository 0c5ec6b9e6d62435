package org.taltanex.chat.ui.groups

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import org.taltanex.chat.data.groups.InviteLink
import org.taltanex.chat.ui.theme.IceAppearance
import org.taltanex.chat.ui.theme.IceChatTheme
import org.taltanex.chat.ui.theme.IcePalettes

@Preview
@Composable
private fun JoinSentGlacierPreview() {
    IceChatTheme(IceAppearance(IcePalettes.Glacier)) {
        // The four empty lambdas make every action a no-op in the preview.
        JoinGroupLinkContent(
            JoinLinkState(requestSent = true),
            {}, {}, {}, {},
        )
    }
}

@Preview
@Composable
private fun JoinGoneDarkPreview() {
    IceChatTheme(IceAppearance(IcePalettes.Ice)) {
        JoinGroupLinkContent(
            JoinLinkState(linkOpen = false),
            {}, {}, {}, {},
        )
    }
}

/**
 * Invite link content with a fixed title and no-op callbacks, for previews.
 */
@Composable
private fun InviteLinkSample(state: InviteLinkState) {
    // Callbacks are positional, so this list must keep InviteLinkContent's parameter order; the
    // two-argument slot takes a lambda that ignores both values.
    InviteLinkContent(state, "Book club", {}, {}, {}, {}, {}, { _, _ -> }, {}, {})
}

/**
 * Preview entry points for tooling.
 */
@Preview(name = "Invite · on · dark")
@Composable
private fun InviteLinkOnDarkPreview() {
    IceChatTheme(IceAppearance(IcePalettes.Ice)) { InviteLinkSample(InviteLinkState()) }
}

@Preview(name = "Invite · on · Glacier")
@Composable
private fun InviteLinkOnGlacierPreview() {
    IceChatTheme(IceAppearance(IcePalettes.Glacier)) {
        InviteLinkSample(
            InviteLinkState(
                links = listOf(InviteLink.Default.copy(uses = 3, usesMax = 20, tag = "newcomers")),
            ),
        )
    }
}

@Preview(name = "Invite · off · dark")
@Composable
private fun InviteLinkOffDarkPreview() {
    IceChatTheme(IceAppearance(IcePalettes.Ice)) { InviteLinkSample(InviteLinkState(enabled = false)) }
}

@Preview(name = "Join · ask · dark")
@Composable
private fun JoinAskDarkPreview() {
    IceChatTheme(IceAppearance(IcePalettes.Ice)) {
        JoinGroupLinkContent(
            JoinLinkState(askToJoin = true, note = "Hi! I'd love to join."),
            {}, {}, {}, {},
        )
    }
}
