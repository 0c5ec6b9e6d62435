/*
 * Wraps friendlyError as a function value shared within this package.
 */
package org.taltanex.chat.ui.groups

import org.taltanex.chat.ui.settings.friendlyError

internal val FriendlyErrorText: (Throwable) -> String = { friendlyError(it) }
