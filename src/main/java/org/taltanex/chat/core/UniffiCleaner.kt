package org.taltanex.chat.core

/**
 * Runs a clean-up task once its object becomes unreachable, or earlier through the Cleanable.
 *
 * @suppress
 */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    companion object
}

internal fun UniffiCleaner.Companion.create(): UniffiCleaner = JavaLangRefCleaner()

internal class JavaLangRefCleanable(
    val cleanable: java.lang.ref.Cleaner.Cleanable
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}

/**
 * @suppress
 */
// Marks the constructor that wraps an existing native handle.
object UniffiWithHandle
