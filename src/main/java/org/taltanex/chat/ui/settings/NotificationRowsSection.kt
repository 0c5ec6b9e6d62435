/*
 * Passes the preferences straight to NotificationRows inside the same column scope.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable internal fun ColumnScope.NotificationRowsSection(prefs: AppPrefs) { NotificationRows(prefs) }
