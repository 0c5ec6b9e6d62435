/*
 * Holds the arguments of one ViewOnceBubble call so the call can be made again later with a given
 * Composer and Int, passing every captured value through unchanged.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

private class ViewOnceBubbleLambda10(
    private val filled: Boolean,
    private val modifier: Modifier,
    private val radius: Float,
    private val `fun`: Long,
    private val top: Color?,
    private val contents: Int,
    private val center: Int,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(p0: Composer, p1: Int) {
        // Arguments go by position, so they must follow ViewOnceBubble's parameter order.
        ViewOnceBubble(
            filled,
            modifier,
            radius,
            `fun`,
            top,
            contents,
            center,
            p0,
            p1
        )
    }
}
