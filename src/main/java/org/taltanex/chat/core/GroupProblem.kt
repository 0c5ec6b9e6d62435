/*
 * Enumerates group problem states, with NONE as the no-problem value.
 */
package org.taltanex.chat.core

public enum class GroupProblem {
    NONE,
    BAD_COMMIT,
    AWAY_TOO_LONG;

    public companion object
}
