/*
 * Renders a bottom navigation bar from a list of tab descriptors, highlighting the tab whose id
 * equals the active string and reporting taps through onSelect. TabBar draws the translucent
 * surface, the top hairline and optional inset padding, then hands each tab to TabItem, which
 * stacks icon, label and dot and overlays a numeric badge. The bar keeps no selection state of its
 * own, so the caller must pass the chosen id back in as active for the highlight to move.
 */
package org.taltanex.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import org.taltanex.chat.ui.theme.Ice

/** Default four-tab set for the TaltaNex chat app. */
val IceDefaultTabs: List<TabBarTab> = listOf(
  TabBarTab(id = "chats", label = "Chats", icon = IceIcons.chats),
  TabBarTab(id = "calls", label = "Calls", icon = IceIcons.calls),
  TabBarTab(id = "contacts", label = "Contacts", icon = IceIcons.contacts),
  TabBarTab(id = "settings", label = "Settings", icon = IceIcons.settings),
)

/**
 * Bottom tab bar.
 *
 * - Background: a translucent surface (`Ice.surface` at 0.8 alpha) with a 1dp top line in
 *   `Ice.line`.
 * - [navigationBarPadding] adds `navigationBarsPadding()` so the bar owns its bottom inset.
 * - Tabs sit in a centered row capped at 448dp, spaced around.
 * - Each tab: column of icon + 10sp label + 4dp dot. The active tab gets a glowing accent dot.
 * - Active color: [Ice.soft]; inactive: [Ice.dim].
 * - Badge: rounded accent pill at the tab's top-right with on-accent text.
 */
@Composable
fun TabBar(
  tabs: List<TabBarTab>,
  active: String,
  onSelect: (id: String) -> Unit,
  modifier: Modifier = Modifier,
  navigationBarPadding: Boolean = true,
) {
  val ice = Ice
  // Read into a local so the drawBehind lambda draws with this value rather than reading the theme
  // inside the draw phase.
  val line = ice.line
  Box(
    modifier = modifier
      .fillMaxWidth()
      .background(ice.surface.copy(alpha = 0.8f))
      .drawBehind {
        // Top hairline border
        drawRect(
          color = line,
          topLeft = Offset.Zero,
          size = Size(size.width, 1.dp.toPx()),
        )
      }
      .then(if (navigationBarPadding) Modifier.navigationBarsPadding() else Modifier),
    contentAlignment = Alignment.TopCenter,
  ) {
    Row(
      modifier = Modifier
        .widthIn(max = 448.dp)
        .fillMaxWidth()
        .padding(8.dp)
        .selectableGroup(),
      horizontalArrangement = Arrangement.SpaceAround,
      verticalAlignment = Alignment.Top,
    ) {
      // An empty list gives an empty bar that still shows its border; an active id matching no tab
      // highlights nothing, and duplicate ids are all highlighted and all report the same id.
      tabs.forEach { tab ->
        val isActive = tab.id == active
        // Weight with fill false caps each tab at an equal share but keeps its measured width,
        // leaving spare room for SpaceAround; with a 64dp minimum per tab, four tabs need at least
        // 256dp plus the 16dp row padding.
        TabItem(
          tab = tab,
          isActive = isActive,
          modifier = Modifier.weight(1f, fill = false),
          onClick = { onSelect(tab.id) },
        )
      }
    }
  }
}

/**
 * Draws one tab; its height stays the same whether active or not, because the dot is always laid
 * out and only turns transparent when inactive.
 */
@Composable
private fun TabItem(
  tab: TabBarTab,
  isActive: Boolean,
  modifier: Modifier,
  onClick: () -> Unit,
) {
  val ice = Ice
  val color = if (isActive) ice.soft else ice.dim
  // The wrapping Box exists so the badge can be aligned to TopEnd over the column instead of
  // taking part in its vertical flow.
  Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
    // Padding comes after clickable so the padded area is part of the tap target. Selected
    // semantics, Role.Tab and the row's selectableGroup let accessibility services announce each
    // tab and its state. Indication is null, so a tap shows no ripple.
    Column(
      modifier = Modifier
        .widthIn(min = 64.dp)
        .clip(RoundedCornerShape(12.dp))
        .semantics { selected = isActive }
        .clickable(
          interactionSource = remember { MutableInteractionSource() },
          indication = null,
          role = Role.Tab,
          onClick = onClick,
        )
        .padding(horizontal = 12.dp, vertical = 6.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      IceIcon(
        icon = tab.icon,
        tint = color,
        glow = if (isActive) ice.accent.copy(alpha = 0.9019608f) else null,
        glowBlur = 8.dp,
      )
      // A single line with an ellipsis stops a long label from making one tab taller than the
      // others.
      Text(
        text = tab.label,
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.025.em,
        lineHeight = 15.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      // Active dot
      Box(
        modifier = Modifier
          .size(4.dp)
          .iceGlow(CircleShape, enabled = isActive)
          .background(
            color = if (isActive) ice.accent else Color.Transparent,
            shape = CircleShape,
          ),
      )
    }
    // Badge
    if (tab.badge > 0) {
      // Shown only for counts above zero, so zero or negative values hide it. Minimum 16dp width
      // and height with CircleShape give a circle for one digit and a wider pill for counts such
      // as 12.
      Box(
        modifier = Modifier
          .align(Alignment.TopEnd)
          .padding(top = 2.dp, end = 8.dp)
          .widthIn(min = 16.dp)
          .heightIn(min = 16.dp)
          .background(ice.accent, CircleShape)
          .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
      ) {
        // The count is printed in full with no cap, so large numbers widen the pill rather than
        // wrapping.
        Text(
          text = tab.badge.toString(),
          color = ice.onAccent,
          fontSize = 9.sp,
          fontWeight = FontWeight.SemiBold,
          lineHeight = 16.sp,
          textAlign = TextAlign.Center,
          maxLines = 1,
        )
      }
    }
  }
}
