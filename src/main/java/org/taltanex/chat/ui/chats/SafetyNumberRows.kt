/*
 * Renders two profile rows with a one-dp divider in the theme's line color between them.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.theme.Ice

/** The "View safety number" and "Scan QR code" rows, separated by a divider line. */
@Composable
internal fun ColumnScope.SafetyNumberRows(onVerify: () -> Unit) {
    // Both rows call the same onVerify callback, so tapping either one triggers the same action.
    ProfileRow(IceIcons.shield, "View safety number", onVerify)
    // fillMaxWidth makes the divider span the column.
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Ice.line))
    ProfileRow(IceIcons.qr, "Scan QR code", onVerify)
}
