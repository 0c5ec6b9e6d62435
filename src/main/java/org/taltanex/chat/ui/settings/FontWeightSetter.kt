package org.taltanex.chat.ui.settings

// Callback bound to AppearancePrefs.setFontWeight.
internal class FontWeightSetter(prefs: AppearancePrefs) : (String) -> Unit by prefs::setFontWeight
