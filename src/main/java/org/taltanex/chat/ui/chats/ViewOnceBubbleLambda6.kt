/*
 * Holds the arguments of one ViewOnceBubbleContent call, including its click callback, so the call
 * can be repeated later with a given Composer and Int, passing each captured value through
 * unchanged.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

private class ViewOnceBubbleLambda6(
    private val enabled: Boolean,
    private val onClick: (Any?) -> Unit,
    private val modifier: Modifier,
    private val radius: Float,
    private val `fun`: Long,
    private val rem: Long,
    private val contents: Int,
    private val center: Int,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(p0: Composer, p1: Int) {
        // Arguments go by position and must follow ViewOnceBubbleContent's parameter order.
        ViewOnceBubbleContent(
            enabled,
            onClick,
            modifier,
            radius,
            `fun`,
            rem,
            contents,
            center,
            p0,
            p1
        )
    }
}
