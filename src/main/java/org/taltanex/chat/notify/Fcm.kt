package org.taltanex.chat.notify

import android.content.Context

/** Google push. This build carries no Google services, so it is never available and has no token. */
object Fcm {
    fun available(context: Context): Boolean = false

    fun token(context: Context): String? = null

    /** Nothing is registered with Google push, so there is nothing to turn off. */
    fun disable(context: Context) {}
}
