package org.taltanex.chat.ui.groups

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.taltanex.chat.data.groups.AskState
import org.taltanex.chat.data.groups.InviteLinksRepository

/**
 * Owns the invite-link landing lifecycle (preview → ask → live status). The UI provides [errorText] and
 * [isGone] so user-facing wording and error matching stay with the caller while the logic stays shared.
 */
class JoinLinkViewModel(
    private val repo: InviteLinksRepository,
    val url: String,
    private val errorText: (Throwable) -> String = plainError,
    private val isGone: (Throwable) -> Boolean = { it is NoSuchElementException },
) {
    // Starts with loading = true, so the UI shows a loading state before load() runs.
    private val _state = MutableStateFlow(JoinLinkState())
    val state: StateFlow<JoinLinkState> = _state

    /** Load the preview. A failure matched by [isGone] marks the link as gone. */
    suspend fun load() {
        _state.update { it.copy(loading = true, error = null) }
        val result = runCatching { repo.preview(url) }
        // A gone link carries no error text. Other failures keep any earlier preview and show
        // errorText.
        _state.update {
            result.fold(
                onSuccess = { p -> it.copy(loading = false, preview = p, gone = false) },
                onFailure = { e -> it.copy(loading = false, gone = isGone(e), error = if (isGone(e)) null else errorText(e)) },
            )
        }
        // If it already has a request, pull the live status (best-effort).
        if (_state.value.status == AskState.Pending || _state.value.status == AskState.Approved) refreshStatus()
    }

    /** Re-fetches the request status; failures are ignored. */
    suspend fun refreshStatus() {
        // Any failure, or a null status, leaves state untouched.
        val st = runCatching { repo.status(url) }.getOrNull() ?: return
        // A LinkGone status sets gone only when no preview is loaded. gone is never cleared here.
        _state.update { s ->
            s.copy(preview = s.preview?.copy(status = st), gone = s.gone || (st == AskState.LinkGone && s.preview == null))
        }
    }

    /** Ask to join. Returns true on success, false if asking isn't possible now or the request failed. */
    suspend fun ask(): Boolean {
        // The busy check blocks a second ask while one is in flight.
        if (!_state.value.canAsk || _state.value.busy) return false
        _state.update { it.copy(busy = true, error = null) }
        val r = runCatching { repo.ask(url) }
        // Any ask that doesn't throw marks the preview Pending, so canAsk turns false.
        _state.update {
            r.fold(
                onSuccess = { success -> it.copy(busy = false, preview = it.preview?.copy(status = AskState.Pending)) },
                onFailure = { e -> if (isGone(e)) it.copy(busy = false, gone = true) else it.copy(busy = false, error = errorText(e)) },
            )
        }
        return r.isSuccess
    }

    /** Marks the link as joined into [groupId]. */
    fun joined(groupId: String) {
        // Does nothing to the preview if none has loaded.
        _state.update { it.copy(preview = it.preview?.copy(status = AskState.Joined, groupId = groupId)) }
    }
}
