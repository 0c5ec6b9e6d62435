/*
 * Adapts java.lang.ref.Cleaner to UniffiCleaner by wrapping each registration's Cleanable in
 * JavaLangRefCleanable.
 */
package org.taltanex.chat.core

import java.lang.ref.Cleaner

internal class JavaLangRefCleaner: UniffiCleaner {
    val cleaner = Cleaner.create()

    override fun register(
        value: Any,
        cleanUpTask: Runnable,
    ): UniffiCleaner.Cleanable = JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}
