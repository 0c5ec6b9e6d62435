/*
 * Defines a destroy contract and a static helper that destroys a mixed batch of arguments,
 * reaching one level into collections.
 */
package org.taltanex.chat.core

interface Disposable {
    fun destroy()

    companion object {
        // Destroys every Disposable passed directly or held in a list, map or other iterable
        fun destroy(vararg args: Any?) {
            for (arg in args) {
                // Nulls and other types match no branch and are skipped; collections nested inside
                // collections are not searched.
                when (arg) {
                    is Disposable -> arg.destroy()
                    is ArrayList<*> -> {
                        // ArrayList is matched before the general Iterable branch and is walked by
                        // index.
                        for (idx in arg.indices) {
                            val element = arg[idx]
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                    is Map<*, *> -> arg.values.forEach {
                        if (it is Disposable) {
                            it.destroy()
                        }
                    }
                    is Iterable<*> -> arg.forEach {
                        if (it is Disposable) {
                            it.destroy()
                        }
                    }
                }
            }
        }
    }
}
