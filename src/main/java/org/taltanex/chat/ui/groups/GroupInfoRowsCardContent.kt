/*
 * Renders the group-info card's rows inside a caller's ColumnScope: an optional invite-link row,
 * three access rows and a disappearing-messages timer picker. Every control reports a change only
 * through onDo, as a GroupOp built from the edited setting. The displayed values come straight
 * from group.settings, so the card keeps no setting state of its own and redraws from new
 * GroupDetails.
 */
package org.taltanex.chat.ui.groups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.taltanex.chat.data.groups.GroupAccess
import org.taltanex.chat.data.groups.GroupDetails
import org.taltanex.chat.ui.chats.TimerOptions
import org.taltanex.chat.ui.components.PillOption
import org.taltanex.chat.ui.components.PillSelect
import org.taltanex.chat.ui.components.PillSize
import org.taltanex.chat.ui.settings.RowDivider
import org.taltanex.chat.ui.settings.SettingsRow
import org.taltanex.chat.ui.theme.Ice

/** The group-info rows card body: invite link, access rows, timer. */
internal class GroupInfoRowsCardContent(
    private val inviteLink: String?,
    private val onInviteLink: () -> Unit,
    private val group: GroupDetails,
    private val onDo: (GroupOp) -> Unit,
) : @Composable (ColumnScope) -> Unit {
  @Composable
    override fun invoke(scope: ColumnScope) {
    scope.apply {
      // A null link hides both the invite row and its divider, so the access rows then start the
      // card.
      if (inviteLink != null) {
        SettingsRow("Invite link", inviteLink, onInviteLink)
        RowDivider()
      }
      // Each access callback is remembered per onDo, so a new lambda is made only when onDo
      // changes; each one builds GroupOp.Access naming only that row's field.
      AccessRow(
        "Edit group info",
        group.settings.editInfo,
        remember(onDo) { { access: GroupAccess -> onDo(GroupOp.Access(editInfo = access)) } },
      )
      RowDivider()
      AccessRow(
        "Add members",
        group.settings.addMembers,
        remember(onDo) { { access: GroupAccess -> onDo(GroupOp.Access(addMembers = access)) } },
      )
      RowDivider()
      AccessRow(
        "Send messages",
        group.settings.send,
        remember(onDo) { { access: GroupAccess -> onDo(GroupOp.Access(send = access)) } },
      )
      RowDivider()
      Column(
        Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        Text(
          "Disappearing messages",
          color = Ice.text,
          fontSize = 14.sp,
          lineHeight = 20.sp,
        )
        // PillSelect works with strings, so the seconds of each timer option become text and the
        // chosen text is parsed back with toUInt. For example, an option of 3600 seconds is shown
        // under the value "3600" and sends GroupOp.Timer(3600u).
        PillSelect(
          options = TimerOptions.map { (seconds, label) -> PillOption(seconds.toString(), label) },
          value = group.settings.expireTimer.toString(),
          onChange = remember(onDo) { { value: String -> onDo(GroupOp.Timer(value.toUInt())) } },
          size = PillSize.Sm,
        )
      }
    }
  }
}
