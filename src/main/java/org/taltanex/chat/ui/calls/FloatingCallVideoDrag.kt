package org.taltanex.chat.ui.calls

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// Drags the floating call video, keeping it inside [0, maxX] x [0, maxY]; starts from the top-right corner.
internal suspend fun PointerInputScope.floatingCallVideoDrag(
    maxX: Float,
    maxY: Float,
    offsetState: MutableState<Offset?>,
) {
    detectDragGestures { change, drag ->
        change.consume()
        // A null offset means it was never dragged, so the drag starts from the top-right corner
        // (maxX, 0).
        val cur = offsetState.value ?: Offset(maxX, 0f)
        offsetState.value = Offset(
            x = (cur.x + drag.x).coerceIn(0f, maxX),
            y = (cur.y + drag.y).coerceIn(0f, maxY)
        )
    }
}
