/*
 * Holds the New group screen state in one flow and changes it only through copy updates. load
 * fills contacts and the member cap, toggle and the setters edit the draft, and create sends that
 * draft to the repository once canCreate allows it. Exceptions from the repository in load and
 * create are stored as error text.
 */
package org.taltanex.chat.ui.groups

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.taltanex.chat.data.groups.GroupLimits
import org.taltanex.chat.data.groups.GroupSettings
import org.taltanex.chat.data.groups.GroupsRepository

/**
 * View-model for the two-step New group flow: pick members, then enter
 * the group details. UI state lives in [NewGroupState]; errors are turned
 * into text by the injected [errorText] formatter. Navigation after
 * [create] belongs to the caller.
 */
class NewGroupViewModel(
    private val repo: GroupsRepository,
    private val errorText: (Throwable) -> String = plainError,
) {
    private val _state = MutableStateFlow(NewGroupState())
    val state: StateFlow<NewGroupState> = _state

    suspend fun load() {
        val contacts = runCatching { repo.contacts() }
        // A failed cap lookup falls back to the free limit silently; only a contacts failure sets
        // error.
        val cap = runCatching { repo.myMemberCap() }.getOrDefault(GroupLimits.FREE_MEMBERS)
        _state.update {
            it.copy(
                loading = false,
                contacts = contacts.getOrDefault(emptyList()),
                cap = cap,
                error = contacts.exceptionOrNull()?.let(errorText),
            )
        }
    }

    fun setQuery(q: String) = _state.update { it.copy(query = q) }

    fun toggle(accountId: String) = _state.update { s ->
        when {
            // Deselecting is checked first, so removing a member works even at the limit and
            // clears capHit.
            accountId in s.selected -> s.copy(selected = s.selected - accountId, capHit = false)
            // At the limit a new pick is refused and only capHit is set, leaving selected
            // unchanged.
            s.selected.size >= GroupText.maxPick(s.cap) -> s.copy(capHit = true)
            else -> s.copy(selected = s.selected + accountId, capHit = false)
        }
    }

    /**
     * next does nothing unless canContinue holds, while back always returns to Pick.
     */
    fun next() = _state.update { if (it.canContinue) it.copy(step = NewGroupState.Step.Details, error = null) else it }
    fun back() = _state.update { it.copy(step = NewGroupState.Step.Pick, error = null) }

    // Title and description are capped at 72 and 512 characters.
    fun setTitle(t: String) = _state.update { it.copy(title = t.take(72)) }
    fun setDescription(d: String) = _state.update { it.copy(description = d.take(GroupLimits.DESCRIPTION_MAX)) }
    fun setPhoto(path: String?) = _state.update { it.copy(photoPath = path) }
    fun setTimer(seconds: UInt) = _state.update { it.copy(timer = seconds) }

    suspend fun create(): String? {
        // The snapshot is taken before busy is set, so the request uses the draft as it stood at
        // the call.
        val s = _state.value
        if (!s.canCreate) return null
        _state.update { it.copy(busy = true, error = null) }
        return try {
            val created = repo.createGroup(
                title = s.title.trim(),
                description = s.description.trim(),
                photoPath = s.photoPath,
                settings = GroupSettings(expireTimer = s.timer),
                members = s.selected,
            )
            // created is kept only when some members were not added, so the UI can report them;
            // otherwise it is null.
            _state.update { it.copy(busy = false, created = created.takeIf { c -> c.notAdded.isNotEmpty() }) }
            created.id
        } catch (t: Exception) {
            // A null return also comes from the canCreate check, but only this path sets error.
            _state.update { it.copy(busy = false, error = errorText(t)) }
            null
        }
    }
}
