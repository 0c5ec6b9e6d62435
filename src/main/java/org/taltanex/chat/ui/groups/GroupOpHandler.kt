/*
 * Turns one user operation on the group info screen into the matching ViewModel call, photo picker
 * launch or navigation callback. Most branches only call the ViewModel. A few check its result to
 * decide whether to leave the screen or open another group.
 */
package org.taltanex.chat.ui.groups

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import org.taltanex.chat.data.groups.GroupInviteAction

/** Runs a GroupOp against the ViewModel/launcher/callbacks, handling navigation on completion. */
internal class GroupOpHandler(
    private val op: GroupOp,
    private val vm: GroupInfoViewModel,
    private val pickPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val actions: GroupInfoActions,
) {
    suspend fun run() {
        when (val op = op) {
            is GroupOp.Edit -> vm.editInfo(op.title, op.description)
            // Opens the picker for images only. The chosen Uri comes back through the launcher's
            // result callback, not through this method.
            GroupOp.PickPhoto -> pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            GroupOp.RemovePhoto -> vm.setPhoto(null)
            is GroupOp.Add -> vm.addMembers(op.accounts)
            GroupOp.RetryPending -> vm.retryPending()
            GroupOp.DismissNotAdded -> vm.clearNotAdded()
            is GroupOp.Remove -> vm.remove(op.member)
            is GroupOp.Admin -> vm.setAdmin(op.member, op.admin)
            is GroupOp.Access -> vm.setAccess(op.editInfo, op.addMembers, op.send)
            is GroupOp.Timer -> vm.setTimer(op.seconds)
            is GroupOp.Mute -> vm.setMuted(op.until)
            // Unlike Delete, leaving does not navigate away here.
            GroupOp.Leave -> vm.leave()
            // Leaves the screen only when deleteChat returns true. On false the screen stays open.
            GroupOp.Delete -> if (vm.deleteChat()) actions.onGone()
            // A non-null result is a group id to open. Null means there is nowhere to navigate.
            GroupOp.Repair -> vm.repair()?.let { actions.onOpenGroup(it) }
            is GroupOp.Invite -> if (vm.respondInvite(op.action) && op.action != GroupInviteAction.Join) actions.onGone()
            is GroupOp.Message -> actions.onMessage(op.member.accountId, op.member.username)
            is GroupOp.Profile -> actions.onProfile(op.member.accountId)
            is GroupOp.OpenGroup -> actions.onOpenGroup(op.id)
        }
    }
}
