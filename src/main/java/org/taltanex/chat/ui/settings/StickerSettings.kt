/*
 * Renders the sticker part of settings. It observes the stored pack order, the hidden pack ids and
 * the recent stickers from AppPrefs, arranges all packs by that order, and draws one row per pack
 * with move-up/move-down buttons, a tray image, the name, the sticker count and a visibility
 * toggle. A move is turned into a full reordered id list and written back to prefs, and the new
 * order then flows back through the observed state into the rows. Hide toggles go straight to
 * prefs by pack id.
 */
package org.taltanex.chat.ui.settings

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.IceToggle
import org.taltanex.chat.ui.components.SectionLabel
import org.taltanex.chat.ui.components.StickerAsset
import org.taltanex.chat.ui.components.StickerPack
import org.taltanex.chat.ui.components.StickerPacks
import org.taltanex.chat.ui.components.iceAlpha
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.IceAppearance
import org.taltanex.chat.ui.theme.IceChatTheme

/**
 * Stickers block: reorder packs, hide packs, and clear recent stickers.
 */
@Composable
fun StickerSettingsSection() {
    val context = LocalContext.current
    val prefs = AppPrefs.of(context)
    // collectAsState makes the section recompose whenever any of these stored values change.
    val order by prefs.stickerPackOrder.collectAsState()
    val hidden by prefs.hiddenStickerPacks.collectAsState()
    val recents by prefs.stickerRecents.collectAsState()

    // With no keys, remember loads the pack list once and keeps it for as long as this composable
    // stays in the composition.
    val all = remember { StickerPacks.all(context) }
    // Re-arranged only when the loaded packs or the stored order change.
    val packs = remember(all, order) { StickerPacks.arranged(all, order) }

    SectionLabel("Stickers", Modifier.padding(top = 12.dp))
    // onMove rebuilds the ids of the packs as currently shown and moves one of them: for [a, b, c]
    // and move(2, 1), removeAt(2) returns c leaving [a, b], and add(1, c) gives [a, c, b]. The
    // whole list is saved, not just the moved pair.
    StickerPackList(
        packs = packs,
        hidden = hidden,
        onMove = { from, to ->
            val ids = packs.map { it.id }.toMutableList()
            ids.add(to, ids.removeAt(from))
            prefs.setStickerPackOrder(ids)
        },
        onHidden = prefs::setStickerPackHidden,
    )
    // Enabled only while there are recents to clear, and the toast is shown right after the clear
    // call.
    IceButton(
        text = "Clear recent stickers",
        onClick = {
            prefs.clearRecentStickers()
            Toast.makeText(context, "Recent stickers cleared", Toast.LENGTH_SHORT).show()
        },
        kind = IceButtonKind.Ghost,
        enabled = recents.isNotEmpty(),
        size = IceButtonSize.Md,
    )
}

@Composable
internal fun StickerPackList(
    packs: List<StickerPack>,
    hidden: Set<String>,
    onMove: (Int, Int) -> Unit,
    onHidden: (String, Boolean) -> Unit,
) {
    RowsCard {
        // The forEach below then draws nothing, so this message is the card's only content.
        if (packs.isEmpty()) Text(
            "No sticker packs in this build.",
            color = Ice.dim,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(16.dp),
        )
        packs.forEachIndexed { i, p ->
            if (i > 0) RowDivider()
            // A pack is shown unless its id is in the hidden set.
            val shown = p.id !in hidden
            Row(
                Modifier.fillMaxWidth().padding(start = 12.dp, end = 16.dp, top = 10.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Column {
                    // Up is disabled on the first row and down on the last, so onMove only gets
                    // indices within 0..lastIndex.
                    MoveButton("Move ${p.name} up", up = true, enabled = i > 0) { onMove(i, i - 1) }
                    MoveButton("Move ${p.name} down", up = false, enabled = i < packs.lastIndex) { onMove(i, i + 1) }
                }
                // A hidden pack's tray is drawn at 0.4 alpha. The first sticker's emoji is passed
                // as the last argument, or null for an empty pack.
                StickerAsset(p.trayAsset, 36.dp, Modifier.iceAlpha(if (shown) 1f else 0.4f), p.stickers.firstOrNull()?.emoji)
                Column(Modifier.weight(1f)) {
                    Text(
                        p.name,
                        color = if (shown) Ice.text else Ice.dim,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text("${p.stickers.size} stickers", color = Ice.dim, fontSize = 11.sp, lineHeight = 16.sp)
                }
                // checked means shown, so the toggle's new value is inverted into a hidden flag:
                // switching it on passes false.
                IceToggle(checked = shown, onCheckedChange = { onHidden(p.id, !it) }, contentDescription = "Show ${p.name}")
            }
        }
    }
}

@Composable
private fun MoveButton(
    label: String,
    up: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The 26dp circle is the tap target, and its content description carries the move label, since
    // the icon itself has none.
    Box(
        Modifier
            .size(26.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The back icon is rotated 90° for up and -90° for down, and it is drawn faded when the
        // button is disabled.
        IceIcon(
            IceIcons.back,
            tint = if (enabled) Ice.soft else Ice.dim.copy(alpha = 0.35f),
            size = 14.dp,
            modifier = Modifier.rotate(if (up) 90f else -90f),
        )
    }
}

@Preview(name = "Stickers • reorder + hidden")
@Composable
private fun StickerPackListPreview() = IceChatTheme(IceAppearance()) {
    val packs = listOf(
        StickerPack("taltanex", "Taltanex", "", emptyList()),
        StickerPack("taltanex-gen", "Taltanex Characters", "", emptyList()),
        StickerPack("taltanex-cute", "Taltanex Cutie", "", emptyList()),
        StickerPack("ego-needy", "Ego is Needy", "", emptyList()),
    )
    // One pack id is in the hidden set, so the preview shows the dimmed styling for a hidden pack.
    // The callbacks do nothing, so moves and toggles have no effect here.
    StickerPackList(packs, hidden = setOf("taltanex-gen"), onMove = { _, _ -> }, onHidden = { _, _ -> })
}
