package org.taltanex.chat.ui.settings

// Callback bound to AppearancePrefs.setScaleChatOnly.
internal class ScaleChatOnlySetter(prefs: AppearancePrefs) : (Boolean) -> Unit by prefs::setScaleChatOnly
