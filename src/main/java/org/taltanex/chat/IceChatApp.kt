/*
 * Process-wide application object that holds one lazily built Core and sets up clock style, app
 * lock and push at startup.
 */
package org.taltanex.chat

import android.app.Application
import org.taltanex.chat.data.Core
import org.taltanex.chat.lock.AppLock
import org.taltanex.chat.notify.Push
import org.taltanex.chat.ui.chats.ClockStyle

class IceChatApp : Application() {
    /**
     * Created on first access, not in onCreate, and then reused for the life of the process.
     */
    val core: Core by lazy { Core(this) }

    override fun onCreate() {
        super.onCreate()
        ClockStyle.refresh(this)
        AppLock.init(this)
        Push.init(this)
    }
}
