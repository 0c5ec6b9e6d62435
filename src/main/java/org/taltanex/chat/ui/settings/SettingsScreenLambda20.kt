/*
 * Two-argument callable holding one callback, two Boolean suppliers and two Int values; each
 * invoke passes these unchanged, followed by the received Composer and Int, to
 * `AvatarEditor$lambda$23`.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.runtime.Composer

internal class SettingsScreenLambda20(
    val `$pickField`: () -> Unit,
    val `$notifyConsented`: () -> Boolean,
    val `$micConsented`: () -> Boolean,
    val `$updateNoticeClearedVersion`: Int,
    val `$$changed`: Int,
) : Function2<Composer?, Int, Unit> {
  override fun invoke(p1: Composer?, p2: Int) {
    return `AvatarEditor$lambda$23`(`$pickField`, `$notifyConsented`, `$micConsented`,
        `$updateNoticeClearedVersion`, `$$changed`, p1, p2)
  }
}
