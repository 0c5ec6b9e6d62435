/*
 * Exposes prefs::setDefaultTimer as a plain (String) -> Unit callback bound to the given prefs.
 */
package org.taltanex.chat.ui.settings

internal fun defaultTimerSetter(prefs: AppPrefs): (String) -> Unit = prefs::setDefaultTimer
