/*
 * Stores a fixed set of row arguments and passes them to one function each time it is invoked.
 */
package org.taltanex.chat.ui.groups

import androidx.compose.runtime.Composer

// Composable lambda that forwards its captured arguments to the generated body in GroupParts.kt.
class `GroupPartsKt$$ExternalSyntheticLambda2`(
    @JvmField val checked: Boolean,
    @JvmField val title: String,
    @JvmField val subtitle: String,
    @JvmField val detail: String,
    @JvmField val onClick: Function0<Unit>,
    @JvmField val enabled: Boolean,
    @JvmField val onSecondaryClick: Function0<Unit>,
    @JvmField val changed: Int,
    @JvmField val defaults: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * The two untyped parameters are cast to Composer and Int. Any other argument types throw
     * ClassCastException, and the result is whatever the target function returns.
     */
    override fun invoke(composer: Any?, changedFlags: Any?): Any? {
        return `$r8$lambda$ti8M9ZRA1fW0ng976MLIbTgDhZc`(
            checked, title, subtitle, detail, onClick, enabled, onSecondaryClick, changed, defaults,
            composer as Composer, changedFlags as Int,
        )
    }
}
