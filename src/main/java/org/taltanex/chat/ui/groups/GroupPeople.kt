package org.taltanex.chat.ui.groups

import org.taltanex.chat.core.GroupSystemEvent
import org.taltanex.chat.core.Message
import org.taltanex.chat.data.Core
import org.taltanex.chat.data.groups.GroupDetails
import org.taltanex.chat.ui.hex

/** Accounts named by a system event. */
fun GroupSystemEvent.accounts(): List<ByteArray> = when (this) {
    is GroupSystemEvent.Created -> listOf(actor)
    is GroupSystemEvent.Added -> accounts + actor
    is GroupSystemEvent.Removed -> accounts + actor
    is GroupSystemEvent.Left -> listOf(account)
    is GroupSystemEvent.RoleChanged -> listOf(actor, account)
    is GroupSystemEvent.TitleChanged -> listOf(actor)
    is GroupSystemEvent.DescriptionChanged -> listOf(actor)
    is GroupSystemEvent.PhotoChanged -> listOf(actor)
    is GroupSystemEvent.SettingsChanged -> listOf(actor)
    is GroupSystemEvent.TimerChanged -> listOf(actor)
    is GroupSystemEvent.DevicesChanged -> listOf(account)
    is GroupSystemEvent.YouWereRemoved -> listOf(actor)
    is GroupSystemEvent.Moved -> emptyList()
}

/** Known people folded with the group's members and with profiles resolved for the accounts
 *  seen in [messages]. Unresolved people get a short id stamp ("Unknown · a1b2c3"). */
suspend fun groupPeople(
    core: Core,
    g: GroupDetails?,
    messages: List<Message>,
    known: Map<String, GroupPerson>,
): Map<String, GroupPerson> {
    // A copy, so the caller's known map is left unchanged.
    val out = HashMap(known)
    // Members overwrite entries from known, and your own account always shows as "You".
    g?.members?.forEach { m ->
        val s = if (m.isMe) "You" else m.displayName ?: m.handle ?: "Unknown"
        out[m.accountId] = GroupPerson(s, m.avatarPath)
    }
    // Keyed by hex string because ByteArray keys compare by identity; this dedupes ids and keeps
    // first-seen order for the lookup.
    val wanted = LinkedHashMap<String, ByteArray>()
    // Outgoing messages add no author, but their system-event accounts and quoted authors are
    // still gathered.
    messages.forEach { m ->
        ((if (m.outgoing) emptyList() else listOf(m.author)) +
            (m.system?.accounts() ?: emptyList()) +
            listOfNotNull(m.quote?.author)).forEach { id ->
            val s = id.hex()
            // All-zero ids are skipped.
            if (s !in out && s !in wanted && id.any { it.toInt() != 0 }) wanted[s] = id
        }
    }
    // No profile request when every account is already named.
    if (wanted.isEmpty()) return out
    // A failed lookup leaves the people found so far.
    runCatching { core.client.profiles(wanted.values.toList()) }.getOrNull()?.forEach { p ->
        out[p.accountId.hex()] = GroupPerson(
            // No display name -> "@name", else a short-id stamp
            p.displayName ?: p.name?.let { "@$it" } ?: ("Unknown \u00b7 " + p.accountId.hex().take(6)),
            p.avatarPath,
        )
    }
    return out
}
