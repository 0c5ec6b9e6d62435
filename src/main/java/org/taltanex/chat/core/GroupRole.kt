/*
 * Two group roles; ordinals follow declaration order: MEMBER is 0, ADMIN is 1.
 */
package org.taltanex.chat.core

public enum class GroupRole {
    MEMBER,
    ADMIN;

    public companion object
}
