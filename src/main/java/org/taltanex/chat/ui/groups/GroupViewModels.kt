/*
 * Turns any failure into on-screen text, with a fixed retry sentence when the throwable carries no
 * message.
 */
package org.taltanex.chat.ui.groups

internal val plainError: (Throwable) -> String = { it.message ?: "Something went wrong. Please try again." }
