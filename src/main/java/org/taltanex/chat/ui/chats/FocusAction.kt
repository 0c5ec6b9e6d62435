package org.taltanex.chat.ui.chats

import org.taltanex.chat.ui.components.IceIconDef

/** A focus-toolbar action; [danger] flags it as destructive. */
class FocusAction(val label: String, val icon: IceIconDef, val danger: Boolean = false, val onClick: () -> Unit)
