/*
 * Immutable state for a two-step new-group wizard: contacts are picked up to a member cap, then
 * title and description are entered, and each getter recomputes filtering, selection and validity
 * from the fields on every read.
 */
package org.taltanex.chat.ui.groups

import org.taltanex.chat.data.groups.CreatedGroup
import org.taltanex.chat.data.groups.GroupContact
import org.taltanex.chat.data.groups.GroupLimits

/** Pure wizard state. */
data class NewGroupState(
    val loading: Boolean = true,
    val contacts: List<GroupContact> = emptyList(),
    val query: String = "",
    val selected: List<String> = emptyList(),
    val cap: Int = GroupLimits.FREE_MEMBERS,
    val capHit: Boolean = false,
    val step: Step = Step.Pick,
    val title: String = "",
    val description: String = "",
    val photoPath: String? = null,
    val timer: UInt = 0u,
    val busy: Boolean = false,
    val error: String? = null,
    val created: CreatedGroup? = null,
) {
    /** The visible (filtered) contact list. */
    val shown: List<GroupContact> get() = contacts.filter { it.matches(query) }
    /** Selected entries resolved to displayable rows, in pick order. */
    val picked: List<GroupContact> get() =
        selected.mapNotNull { id -> contacts.firstOrNull { it.accountId == id } }
    val counter: String get() = GroupText.pickerCounter(selected.size, cap)
    /**
     * Only the selection counts here, so a selected contact hidden by the current query still lets
     * the user continue.
     */
    val canContinue: Boolean get() = selected.isNotEmpty()
    /**
     * The title is trimmed first, so leading and trailing spaces don't count toward TITLE_MAX.
     */
    val titleError: String? get() =
        if (title.trim().length > GroupLimits.TITLE_MAX) "Up to 64 characters." else null
    /**
     * Creation also needs no request in flight and at least one member, and the description is
     * measured untrimmed; a title of only spaces fails isNotBlank.
     */
    val canCreate: Boolean get() =
        !busy && title.isNotBlank() && titleError == null &&
            description.length <= GroupLimits.DESCRIPTION_MAX && selected.isNotEmpty()

    /**
     * Pick is the default step.
     */
    enum class Step { Pick, Details }
}
