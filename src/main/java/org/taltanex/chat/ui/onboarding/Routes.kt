/*
 * Route names for the onboarding navigation; "licence" and "username" match the strings that
 * createAccount returns.
 */
package org.taltanex.chat.ui.onboarding

object Routes {
    const val WELCOME = "welcome"
    const val LICENCE = "licence"
    const val HAVE_ACCOUNT = "have-account"
    const val USERNAME = "username"
    const val FREEZING = "freezing"
    const val WORDS = "words"
    const val CONFIRM = "confirm"
    const val PIN = "pin"
    const val NOTIFICATIONS = "notifications"
    const val RECOVER = "recover"
    const val LINK = "link"
    const val HOME = "home"
}
