/*
 * Lists the three group request action values; ordinals follow declaration order.
 */
package org.taltanex.chat.core

public enum class GroupRequestAction {
    JOIN,
    DELETE,
    BLOCK;

    public companion object
}
