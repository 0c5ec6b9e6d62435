/*
 * Each constant bundles one button size's height, horizontal padding, font size, line height, gap,
 * spinner size and icon size.
 */
package org.taltanex.chat.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── Buttons ────────────────────────────────────────────────────────────────

enum class IceButtonSize(
    val height: Dp,
    val paddingH: Dp,
    val fontSize: TextUnit,
    val lineHeight: TextUnit,
    val gap: Dp,
    val spinner: Dp,
    val icon: Dp,
) {
    /**
     * Values grow together from Sm to Lg; in Lg the icon and spinner are both 18.dp.
     */
    Sm(32.dp, 12.dp, 12.sp, 16.sp, 6.dp, 12.dp, 14.dp),
    Md(40.dp, 16.dp, 14.sp, 20.sp, 8.dp, 14.dp, 16.dp),
    Lg(48.dp, 24.dp, 16.sp, 24.sp, 10.dp, 18.dp, 18.dp),
}
