/*
 * Turns one touch gesture, from first touch until every finger lifts, into remote mouse commands
 * through TvActivity.pointer. One finger moves the pointer, two fingers scroll, and a brief, still
 * tap clicks. Fractional movement carries over between events so that slow drags still add up.
 */
package black.mouse.home.tv

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.roundToInt

internal suspend fun AwaitPointerEventScope.handleTouchpadGestures(activity: TvActivity) {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    var totalMovement = 0f
    var lastUptime = down.uptimeMillis
    var residualX = 0f
    var residualY = 0f
    var scrollRemainder = 0f
    var scrolled = false
    while (true) {
        val event = awaitPointerEvent()
        // Only fingers that are down in both this event and the previous one count, so a finger
        // that is just landing or lifting adds no motion.
        val movingFingers = event.changes.filter { it.pressed && it.previousPressed }
        event.changes.maxOfOrNull { it.uptimeMillis }?.let { lastUptime = it }
        event.changes.forEach { totalMovement += it.positionChange().getDistance() }
        // Two fingers scroll; a single finger moves the pointer, scaled to the pad size.
        when {
            movingFingers.size >= 2 -> {
                // An upward drag scrolls positive: an average of -44 px gives +2 steps, and the
                // leftover fraction stays for the next event.
                scrollRemainder -= movingFingers
                    .map { it.positionChange().y }
                    .average()
                    .toFloat() / 22f
                val steps = scrollRemainder.toInt().coerceIn(-20, 20)
                if (steps != 0) {
                    activity.pointer("scroll", y = steps)
                    scrollRemainder -= steps
                }
                // Once scrolling starts, the rest of the gesture neither moves the pointer nor
                // clicks.
                scrolled = true
            }
            movingFingers.size == 1 && !scrolled && size.width > 0 && size.height > 0 -> {
                val movement = movingFingers.first().positionChange()
                // Width maps to 1000 units and height to 700, so a 5 px move on a 500 px wide pad
                // adds 10.
                residualX += (movement.x / size.width) * 1000f
                residualY += (movement.y / size.height) * 700f
                val dx = residualX.roundToInt()
                val dy = residualY.roundToInt()
                if (dx != 0 || dy != 0) {
                    activity.pointer("move", dx, dy)
                    residualX -= dx
                    residualY -= dy
                }
            }
        }
        event.changes.forEach { it.consume() }
        if (event.changes.none { it.pressed }) break
    }
    // A short tap that barely moved counts as a click.
    if (!scrolled && totalMovement < viewConfiguration.touchSlop &&
        lastUptime - down.uptimeMillis < 500
    ) {
        activity.pointer("click")
    }
}
