/*
 * Builds the top item of the contacts list: a titled header holding the search and add buttons, an
 * optional search field and a count label. The same three state holders go straight to
 * ContactsTabActions, so toggling search there shows or hides the field here, and typing writes
 * the query it clears.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.IceInput
import org.taltanex.chat.ui.components.SectionLabel

internal class ContactsTabHeader(
    private val all: List<Conversation>,
    private val searching: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val adding: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.padding(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            TabHeader(title = "Contacts", actions = { ContactsTabActions(searching, query, adding).Content() })
            if (searching.value) {
                IceInput(
                    value = query.value,
                    onValueChange = { query.value = it },
                    placeholder = "Search contacts",
                    icon = IceIcons.search,
                )
            }
            // Counts every entry in all, since the query is not applied here, and uses the
            // singular only for exactly one: 1 contact, 0 contacts, 3 contacts.
            SectionLabel("${all.size} ${if (all.size == 1) "contact" else "contacts"}")
        }
    }
}
