/*
 * Pointer handler that swallows all input for as long as its coroutine runs.
 */
package black.mouse.home.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes every pointer event so touches never reach the page below.
private object BlockPageTouches : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // The loop never exits by itself; it ends only when the pointer input coroutine is
            // cancelled.
            while (true) {
                awaitPointerEvent().changes.forEach { change -> change.consume() }
            }
        }
    }
}
