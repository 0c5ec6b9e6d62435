package org.taltanex.chat.ui.groups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.taltanex.chat.data.groups.LinkPreview
import org.taltanex.chat.ui.components.GlassCard
import org.taltanex.chat.ui.components.IceBackground
import org.taltanex.chat.ui.components.Spinner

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
        // The inset padding sits before verticalScroll, so it stays fixed. The padding after it
        // scrolls with the content.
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
            // With spacedBy(12.dp) on both sides, this puts 36dp between the header and the
            // content.
            Spacer(Modifier.height(12.dp))

            // Reading the preview into a local val lets the else branch receive it as non-null.
            val preview = state.preview
            // The branch order decides the state shown. A spinner appears only while loading with
            // no preview, so a reload keeps the current preview on screen. "gone" is checked
            // before the null-preview case, so it wins over not-found and over any preview.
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
                state.gone -> GlassCard(modifier = Modifier.fillMaxWidth(), padding = PaddingValues(20.dp)) {
                    JoinGroupLinkGoneContent(onBack = onBack)
                }

                // Not loading and no preview: the link could not be resolved.
                preview == null -> GlassCard(modifier = Modifier.fillMaxWidth(), padding = PaddingValues(20.dp)) {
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
