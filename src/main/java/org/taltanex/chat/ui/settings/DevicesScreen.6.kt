/*
 * Renders the devices screen and a link-and-history sample inside IceChatTheme, once per palette,
 * with every callback a no-op so nothing navigates or changes state. LinkSample stacks a
 * link-history choice above two history banners, all built from fixed values, so the same layout
 * appears under each appearance.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.taltanex.chat.data.devices.HistoryEstimate
import org.taltanex.chat.data.devices.HistoryProgress
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.IceAppearance
import org.taltanex.chat.ui.theme.IceChatTheme
import org.taltanex.chat.ui.theme.IcePalettes

/**
 * Ice palette wrapper; the glacier preview below differs only in palette.
 */
@Composable private fun DevicesDarkPreview() = IceChatTheme(IceAppearance(IcePalettes.ice)) {
    DevicesScreen(onBack = {}, onLinkDevice = {})
}

@Composable private fun DevicesGlacierPreview() = IceChatTheme(IceAppearance(IcePalettes.glacier)) {
    DevicesScreen(onBack = {}, onLinkDevice = {})
}

// ── Link & history sync surfaces ──────────────────────────────────────────────
// Sample of the link-history choice and the progress banners, with fixed data.

@Composable
internal fun LinkSample() {
    // 12dp spacing separates the three stacked samples, drawn on the theme's Ice.bg colour.
    Column(
        modifier = Modifier
            .background(Ice.bg)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The callbacks ignore input, so the 30-day and media choices stay fixed.
        LinkHistoryChoice(
            state = LinkChoiceState(
                days = 30,
                includeMedia = true,
                estimate = HistoryEstimate(12L, 1_200L, 1_288_490_189L),
            ),
            onDays = {},
            onIncludeMedia = {},
        )
        HistoryBanner(
            p = HistoryProgress(false, 34L, 100L),
            onCancel = {},
            onDismiss = {},
        )
        // Same total of 100 as above, but progress equals total, with two further arguments.
        HistoryBanner(
            p = HistoryProgress(false, 100L, 100L, true, 1_200L),
            onCancel = {},
            onDismiss = {},
        )
    }
}

@Composable private fun LinkDarkPreview() = IceChatTheme(IceAppearance(IcePalettes.ice)) { LinkSample() }

@Composable private fun LinkGlacierPreview() = IceChatTheme(IceAppearance(IcePalettes.glacier)) { LinkSample() }
