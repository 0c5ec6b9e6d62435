/*
 * A zero-argument callable bound to an AppearancePrefs receiver that runs its resetText when
 * invoked.
 */
package org.taltanex.chat.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ResetTextReference(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    AppearancePrefs::class.java,
    "resetText",
    "resetText()V",
    0,
),
    Function0<Unit> {
    override fun invoke() {
        (receiver as AppearancePrefs).resetText()
    }
}
