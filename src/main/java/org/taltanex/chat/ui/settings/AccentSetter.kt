package org.taltanex.chat.ui.settings

// Callback bound to AppearancePrefs.setAccent.
internal class AccentSetter(prefs: AppearancePrefs) : (Int?) -> Unit by prefs::setAccent
