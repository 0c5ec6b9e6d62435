package org.taltanex.chat.ui.groups

import org.taltanex.chat.data.groups.GroupLimits
import org.taltanex.chat.data.groups.GroupReadBy
import org.taltanex.chat.data.groups.GroupSystemLine
import org.taltanex.chat.data.groups.NotAddedMember
import org.taltanex.chat.data.groups.NotAddedReason

internal object GroupText {

    fun members(n: Int): String =
        if (n == 1) "1 member" else "$n members"

    /**
     * One line of text for one system row, with the current account shown as "You".
     */
    fun system(line: GroupSystemLine, myId: String?, name: (String) -> String): String {
        // A null myId matches no id, so every actor is then named and none is shown as "You".
        fun who(id: String): String = if (id == myId) "You" else name(id)
        fun list(ids: List<String>): String = joinNames(ids.map(::who))
        return when (line) {
            is GroupSystemLine.Created ->
                "${who(line.actor)} created the group"
            is GroupSystemLine.Added -> when {
                // A list holding only the actor is a self-join. This is checked first, so the
                // current account joining reads "You joined", not "You added you".
                line.accounts == listOf(line.actor) ->
                    "${who(line.actor)} joined"
                // When someone else added the current account, "you" comes first and anyone added
                // with it follows. For example, "Ann added you and Bob".
                myId in line.accounts && line.actor != myId -> {
                    val others = line.accounts.filter { it != myId }
                    // With nobody else added, the line ends at "added you".
                    val rest = if (others.isEmpty()) "" else " and ${list(others)}"
                    "${who(line.actor)} added you$rest"
                }
                else ->
                    "${who(line.actor)} added ${list(line.accounts)}"
            }
            is GroupSystemLine.Removed ->
                "${who(line.actor)} removed ${list(line.accounts)}"
            is GroupSystemLine.Left ->
                "${who(line.account)} left"
            is GroupSystemLine.RoleChanged -> when {
                // Only granting yourself admin reads as "became". This must stay above the next
                // branch, which would otherwise say "X made X an admin".
                line.actor == line.account && line.admin ->
                    "${who(line.account)} became an admin"
                line.admin ->
                    "${who(line.actor)} made ${who(line.account)} an admin"
                else ->
                    "${who(line.actor)} removed ${who(line.account)} as admin"
            }
            is GroupSystemLine.TitleChanged ->
                "${who(line.actor)} renamed the group to \u201c${line.title}\u201d"
            is GroupSystemLine.DescriptionChanged ->
                "${who(line.actor)} changed the group description"
            is GroupSystemLine.PhotoChanged ->
                "${who(line.actor)} changed the group photo"
            is GroupSystemLine.SettingsChanged ->
                "${who(line.actor)} changed the group settings"
            is GroupSystemLine.TimerChanged ->
                if (line.seconds == 0u) "${who(line.actor)} turned off disappearing messages"
                else "${who(line.actor)} set disappearing messages to ${timerWords(line.seconds)}"
            is GroupSystemLine.DevicesChanged ->
                "${who(line.account)}'s devices changed (account recovered)"
            is GroupSystemLine.YouWereRemoved ->
                if (line.actor == myId) "You left"
                else "${who(line.actor)} removed you"
            is GroupSystemLine.Moved ->
                "This group moved to a new group"
        }
    }

    /** "Aunty Jo couldn't be added" - or "3 people couldn't be added". */
    fun notAddedTitle(people: List<NotAddedMember>): String =
        if (people.size == 1) "${people[0].label} couldn't be added"
        else "${people.size} people couldn't be added"

    /**
     * What the banner says, reason by reason. Reasons are grouped so a dozen people who
     * all need an update read as one sentence, not twelve.
     */
    fun notAddedText(people: List<NotAddedMember>): String {
        fun names(r: NotAddedReason) = people.filter { it.reason == r }.map { it.label }
        val parts = buildList {
            // Empty reason groups are skipped, so no sentence ever names "nobody".
            names(NotAddedReason.NeedsUpdate).takeIf { it.isNotEmpty() }?.let { n ->
                val verb = if (n.size == 1) "needs" else "need"
                add(
                    "${allNames(n)} $verb to update Frozen Chat to join groups." +
                        " We'll add them automatically when they update.",
                )
            }
            names(NotAddedReason.Failed).takeIf { it.isNotEmpty() }?.let { n ->
                add("${allNames(n)} couldn't be reached just now. We'll keep trying.")
            }
            names(NotAddedReason.Blocked).takeIf { it.isNotEmpty() }?.let { n ->
                add("You blocked ${allNames(n)}. Unblock them first to add them.")
            }
            names(NotAddedReason.NotFound).takeIf { it.isNotEmpty() }?.let { n ->
                val has = if (n.size == 1) "no longer has" else "no longer have"
                add("${allNames(n)} $has a Frozen Chat account.")
            }
        }
        // Sentences always come in a fixed order: update, unreachable, blocked, gone. An empty
        // list gives "".
        return parts.joinToString(" ")
    }

    /** Why one waiting member is waiting, for the picker's row. */
    fun waitingWhy(m: NotAddedMember): String = when (m.reason) {
        NotAddedReason.NeedsUpdate -> "Needs to update Frozen Chat"
        NotAddedReason.Failed -> "Couldn't be reached yet"
        NotAddedReason.Blocked -> "Blocked"
        NotAddedReason.NotFound -> "Account gone"
    }

    /** "Aunty Jo, Uncle Ben and Mum" - the names, joined the way English writes a list. */
    fun allNames(names: List<String>): String = when (names.size) {
        0 -> "nobody"
        1 -> names[0]
        else -> names.dropLast(1).joinToString(", ") + " and " + names.last()
    }

    /**
     * Names for a system line; past three, the rest are only counted.
     */
    fun joinNames(names: List<String>): String = when (names.size) {
        // Five names give "A, B and 3 others". Only the first two are named once there are four or
        // more.
        0 -> "nobody"
        1 -> names[0]
        2 -> "${names[0]} and ${names[1]}"
        3 -> "${names[0]}, ${names[1]} and ${names[2]}"
        else -> "${names[0]}, ${names[1]} and ${names.size - 2} others"
    }

    // null when nobody is typing.
    fun typing(names: List<String>): String? = when (names.size) {
        // Three or more typers are only counted.
        0 -> null
        1 -> "${names[0]} is typing\u2026"
        2 -> "${names[0]} and ${names[1]} are typing\u2026"
        else -> "${names.size} people are typing\u2026"
    }

    /**
     * The conversation-list preview line: author-attributed, because several people are
     * talking. A blank body gives no line at all.
     */
    fun lastLine(author: String?, body: String?): String? {
        // A blank body returns null before the author is looked at.
        if (body.isNullOrBlank()) return null
        return if (author.isNullOrBlank()) body else "$author: $body"
    }

    /** "Read by 7 of 12" - or nothing at all when there are no read receipts. */
    fun readBy(r: GroupReadBy): String? =
        if (!r.available) null else "Read by ${r.readers.size} of ${r.of}"

    /** The picker's live selection counter. */
    fun pickerCounter(selected: Int, cap: Int): String = "$selected / ${maxPick(cap)}"

    /** "4 weeks" from seconds, for the disappearing-messages line. */
    fun timerWords(seconds: UInt): String = when (seconds) {
        3600u -> "1 hour"
        86_400u -> "1 day"
        604_800u -> "1 week"
        2_419_200u -> "4 weeks"
        else -> when {
            // Exact matches above come first, so 86_400 reads "1 day". Otherwise the largest unit
            // that divides evenly is used: 1_209_600 gives "14 days", 7200 gives "2 hours", and 90
            // gives "90 seconds".
            seconds % 86_400u == 0u -> "${seconds / 86_400u} days"
            seconds % 3600u == 0u -> "${seconds / 3600u} hours"
            seconds % 60u == 0u -> "${seconds / 60u} minutes"
            else -> "$seconds seconds"
        }
    }

    /**
     * The selection limit is one below cap and never negative. Cap 100 gives 99, and cap 0 gives
     * 0.
     */
    fun maxPick(cap: Int): Int = (cap - 1).coerceAtLeast(0)

    /**
     * What the picker says once the group is full. On Free the line also names the upgrade.
     */
    fun capReached(cap: Int): String =
        if (cap <= GroupLimits.FREE_MEMBERS) "Groups on Free hold up to 100 people. Upgrade for 1000."
        else "Groups hold up to $cap people."

    /**
     * Title and text of a group notification. The title is the group; an invite gets its
     * own text.
     */
    fun notification(
        groupTitle: String,
        author: String,
        preview: String?,
        previews: Boolean,
        request: Boolean,
    ): Pair<String, String> {
        // A blank title still gives the notification a title.
        val title = groupTitle.ifBlank { "Group" }
        val text = when {
            // An invite wins over the previews setting. With previews off, the author is hidden
            // too.
            request -> "$author invited you to a group"
            !previews -> "New message"
            preview.isNullOrBlank() -> "$author: New message"
            else -> "$author: $preview"
        }
        return title to text
    }

    /** A stable hash over the account id, so an avatar keeps its colour. */
    fun colourSlot(accountId: String, slots: Int): Int {
        // Overflow wraps silently. The result is still the same on every run, for example "ab"
        // gives 97*31+98 = 3105.
        var h = 0
        for (c in accountId) h = h * 31 + c.code
        // floorMod keeps a negative h inside 0 until slots-1, so 3105 with 8 slots gives 1. A
        // slots value of 0 throws.
        return Math.floorMod(h, slots)
    }
}
