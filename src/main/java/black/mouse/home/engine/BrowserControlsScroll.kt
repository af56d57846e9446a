/*
 * Decides from scroll offsets whether browser controls should show or hide, with hysteresis.
 * scroll() measures distance from an anchor that follows the lowest offset while the controls are
 * visible and the highest offset while they are hidden. A hide is only staged, and settle()
 * commits it and returns the visibility. Reaching offset 0 always shows the controls.
 */
package black.mouse.home.engine

import kotlin.math.max
import kotlin.math.min

class BrowserControlsScroll(
    private val threshold: Int = 48,
    private val revealThreshold: Int = (threshold / 6).coerceAtLeast(1),
) {
    var visible = true
        private set
    private var lastY = 0
    private var anchorY = 0
    private var hidePending = false

    fun reset(y: Int = 0) {
        visible = true
        anchor(y)
    }

    fun anchor(y: Int) {
        lastY = y.coerceAtLeast(0)
        anchorY = lastY
        hidePending = false
    }

    fun show() {
        visible = true
        anchor(lastY)
    }

    fun scroll(y: Int) {
        val next = y.coerceAtLeast(0)
        lastY = next
        if (next == 0) {
            show()
            return
        }
        // While the controls are hidden or a hide is pending, scrolling back up by revealThreshold
        // shows them again and clears the pending hide. With the defaults this is 48 / 6 = 8.
        if (!visible || hidePending) {
            anchorY = max(anchorY, next)
            if (anchorY - lastY >= revealThreshold) show()
            return
        }
        anchorY = min(anchorY, next)
        // Hiding is staged; it only takes effect at the next settle().
        if (lastY - anchorY >= threshold) {
            hidePending = true
            anchorY = lastY
        }
    }

    fun settle(): Boolean {
        if (hidePending) {
            visible = false
            anchor(lastY)
        }
        return visible
    }
}
