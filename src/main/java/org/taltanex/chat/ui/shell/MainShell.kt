package org.taltanex.chat.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.taltanex.chat.ui.calls.CallsTab
import org.taltanex.chat.ui.chats.ChatsTab
import org.taltanex.chat.ui.chats.ContactsTab
import org.taltanex.chat.ui.settings.BackgroundPrompt
import org.taltanex.chat.ui.settings.SettingsTab
import org.taltanex.chat.ui.settings.UsernameConfirmPrompt
import org.taltanex.chat.ui.components.IceBackground
import org.taltanex.chat.ui.components.IceDefaultTabs
import org.taltanex.chat.ui.components.TabBar

/** The home screen: the selected tab over the tab bar; every action opens a route on top. */
@Composable
fun MainShell(actions: ShellActions) {
    var tab by rememberSaveable { mutableStateOf(IceDefaultTabs.first().id) }
    IceBackground {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) {
                when (tab) {
                    "chats" -> ChatsTab(actions.openChat, actions.newGroup, actions.openGroup)
                    "calls" -> CallsTab(actions.startCall)
                    "contacts" -> ContactsTab(actions.openChat, actions.openContact)
                    "settings" -> SettingsTab(actions.linkDevice, actions.editProfile, actions.devices)
                }
            }
            TabBar(IceDefaultTabs, tab, onSelect = { tab = it })
        }
        // Asks once for background running when messages come over the app's own connection, and
        // once for the username when this device does not know it.
        BackgroundPrompt()
        UsernameConfirmPrompt()
    }
}
