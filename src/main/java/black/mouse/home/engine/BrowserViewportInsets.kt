/*
 * Holds non-negative viewport insets and derives the bottom scroll padding from them. fit() clamps
 * the insets to a size so that content keeps at least one pixel in each direction.
 */
package black.mouse.home.engine

import kotlin.math.max

data class BrowserViewportInsets(
    val top: Int = 0,
    val left: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0,
    val endScrollGap: Int = 0,
    val scrollOverlay: Int = bottom,
) {
    val scrollBottom: Int = max(bottom, scrollOverlay) + endScrollGap

    init {
        require(top >= 0)
        require(left >= 0)
        require(right >= 0)
        require(bottom >= 0)
        require(endScrollGap >= 0)
        require(scrollOverlay >= 0)
    }

    /**
     * Example with width 100, left 80 and right 50: fitLeft is 80 and fitRight is 19, which leaves
     * one column. endScrollGap is capped only at height.
     */
    fun fit(width: Int, height: Int): BrowserViewportInsets {
        require(width > 0 && height > 0)
        val fitLeft = left.coerceAtMost(width - 1)
        val fitRight = right.coerceAtMost(width - fitLeft - 1)
        val fitTop = top.coerceAtMost(height - 1)
        val vertical = height - fitTop - 1
        val fitBottom = bottom.coerceAtMost(vertical)
        return BrowserViewportInsets(
            top = fitTop,
            left = fitLeft,
            right = fitRight,
            bottom = fitBottom,
            endScrollGap = endScrollGap.coerceAtMost(height),
            scrollOverlay = scrollOverlay.coerceAtMost(vertical),
        )
    }
}

/**
 * Takes the larger of 14/256 of the height and 1.4 times the system inset, but never more than a
 * third of the height.
 */
fun browserEdgeFadeExtent(height: Float, systemInset: Int): Float =
    max(height * (14f / 256), systemInset * 1.4f).coerceAtMost(height / 3f)
