/*
 * Two-argument callable holding three callbacks and two Int values; each invoke passes them
 * unchanged, then the received Composer and Int, to `SettingsScreen$lambda$7`.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.runtime.Composer

internal class SettingsScreenLambda2(
    val `$pickField`: () -> Unit,
    val `$qrAction`: () -> Unit,
    val `$exportBackup`: () -> Unit,
    val `$$dirty`: Int,
    val `$$dirty1`: Int,
) : Function2<Composer?, Int, Unit> {
  override fun invoke(p1: Composer?, p2: Int) {
    return `SettingsScreen$lambda$7`(`$pickField`, `$qrAction`, `$exportBackup`,
        `$$dirty`, `$$dirty1`, p1, p2)
  }
}
