package org.taltanex.chat.ui.groups

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.taltanex.chat.data.groups.InviteLinksRepository
import org.taltanex.chat.data.groups.JoinRequester

/**
 * View model for a group's invite link and its pending join requests.
 *
 * The error-to-text mapping is injected so this stays platform-free and
 * unit-testable.
 */
class InviteLinkViewModel(
    private val repo: InviteLinksRepository,
    val groupId: String,
    private val errorText: (Throwable) -> String = plainError,
) {
    private val _state = MutableStateFlow(InviteLinkState())
    val state: StateFlow<InviteLinkState> = _state

    /** Initial read: link + pending requests. */
    suspend fun load() {
        val link = runCatching { repo.link(groupId) }
        // Requests are fetched only when a link exists; otherwise the list becomes empty.
        val reqs = if (link.getOrNull() == null) runCatching { emptyList<JoinRequester>() }
        else runCatching { repo.requests(groupId) }
        // A link error takes precedence over a requests error, and a failed requests read keeps
        // the previous list.
        _state.update {
            it.copy(
                loading = false,
                link = link.getOrNull(),
                requests = reqs.getOrDefault(it.requests),
                error = (link.exceptionOrNull() ?: reqs.exceptionOrNull())?.let(errorText),
            )
        }
    }

    /** Refreshes the pending requests; does nothing while the link is off. */
    suspend fun refreshRequests() {
        if (!_state.value.on) return
        // A failed refresh is ignored and leaves the list and error unchanged.
        runCatching { repo.requests(groupId) }.onSuccess { reqs ->
            _state.update { it.copy(requests = reqs) }
        }
    }

    /** Runs [block] with the busy flag set; returns whether it succeeded. */
    private suspend fun busy(block: suspend () -> Unit): Boolean {
        // Clears any stale error before running, so only this call's failure is shown.
        _state.update { it.copy(busy = true, error = null) }
        val result = runCatching { block() }
        _state.update { it.copy(busy = false, error = result.exceptionOrNull()?.let(errorText)) }
        return result.isSuccess
    }

    /** The owner's toggle; turning the link off clears pending requests. */
    suspend fun setOn(on: Boolean): Boolean = busy {
        val link = repo.setLink(groupId, on)
        // A null link means the link is off.
        _state.update { it.copy(link = link, requests = if (link == null) emptyList() else it.requests) }
    }

    /** Resets the link and clears pending requests. */
    suspend fun reset(): Boolean = busy {
        val link = repo.resetLink(groupId)
        _state.update { it.copy(link = link, requests = emptyList()) }
    }

    /**
     * Allows (`approve=true`) or denies a join request. On success the row
     * is removed from `requests`; the list the server returns is kept in
     * [InviteLinkState.notAdded]. Returns whether the call succeeded.
     */
    suspend fun answer(r: JoinRequester, approve: Boolean): Boolean {
        // Guards against answering the same account twice while a call is in flight; a second tap
        // returns false without calling the repository.
        if (r.accountId in _state.value.answering) return false
        _state.update { it.copy(answering = it.answering + r.accountId, error = null) }
        val result = runCatching { repo.answer(groupId, r.accountId, approve) }
        // Builds on the current state rather than a snapshot, so answers for other accounts that
        // finish meanwhile are kept.
        _state.update { s ->
            val remainingList = when {
                // A failed call leaves the list untouched.
                !result.isSuccess -> s.requests
                else -> s.requests.filterNot { it.accountId == r.accountId }
            }
            s.copy(
                answering = s.answering - r.accountId,
                requests = remainingList,
                error = result.exceptionOrNull()?.let(errorText),
                notAdded = result.getOrNull() ?: emptyList(),
            )
        }
        return result.isSuccess
    }

    /** Sets/clears the transient "Copied" confirmation. */
    fun copied(shown: Boolean) = _state.update { it.copy(copied = shown) }

    fun clearError() = _state.update { it.copy(error = null) }

    /** Clears the "not added" report once the screen has shown it. */
    fun clearNotAdded() = _state.update { it.copy(notAdded = emptyList()) }
}
