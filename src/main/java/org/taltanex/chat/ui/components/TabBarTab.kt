package org.taltanex.chat.ui.components

/**
 * Single tab descriptor: an id, a label, an icon and an optional
 * integer badge (0 by default).
 */
data class TabBarTab(
    val id: String,
    val label: String,
    val icon: IceIconDef,
    val badge: Int = 0,
)
