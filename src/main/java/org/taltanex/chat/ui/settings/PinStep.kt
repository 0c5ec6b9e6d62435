package org.taltanex.chat.ui.settings

/** The next step in creating, entering or removing the PIN. */
enum class PinStep { Menu, Enter, Confirm, Remove, Done }
