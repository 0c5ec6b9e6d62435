package org.taltanex.chat.ui.shell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.taltanex.chat.ui.components.IceBackground
import org.taltanex.chat.ui.components.IceDefaultTabs
import org.taltanex.chat.ui.components.TabBar

/** The home screen: the selected tab over the tab bar. */
@Composable
fun MainShell(actions: ShellActions) {
    var tab by rememberSaveable { mutableStateOf(IceDefaultTabs.first().id) }
    IceBackground {
        Column(Modifier.fillMaxSize()) {
            Spacer(Modifier.weight(1f))
            TabBar(IceDefaultTabs, tab, onSelect = { tab = it })
        }
    }
}
