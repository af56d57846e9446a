/*
 * Computes downsampled sizes and a rounded alpha for glass sampling, and the row bounds of a
 * page's bottom edge strip.
 */
package black.mouse.home.ui

import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sqrt

internal fun pageGlassSamplingPlan(targetWidth: Int, targetHeight: Int): PageGlassSamplingPlan {
    require(targetWidth > 0 && targetHeight > 0)
    // For a 1080x2400 target, the top size is 87x192 and the bottom size is 58x128. That gives a
    // density of about 0.67 and an alpha of 1.86, which rounds to 2. A 100x50 target keeps scale 1
    // and gives 3.
    val topScale = minOf(1f, 384f / targetWidth, 192f / targetHeight)
    val topWidth = ceil(targetWidth * topScale).toInt().coerceIn(1, 384)
    val topHeight = ceil(targetHeight * topScale).toInt().coerceIn(1, 192)
    val bottomScale = minOf(1f, 256f / targetWidth, 128f / targetHeight)
    val bottomWidth = ceil(targetWidth * bottomScale).toInt().coerceIn(1, 256)
    val bottomHeight = ceil(targetHeight * bottomScale).toInt().coerceIn(1, 128)
    // The top size is used only for this ratio.
    val bottomDensity = minOf(
        bottomWidth / topWidth.toDouble(),
        bottomHeight / topHeight.toDouble()
    )
    val alpha = ((sqrt(48.0 * bottomDensity * bottomDensity + 1.0) - 1.0) / 2.0)
        .roundToInt()
        .coerceIn(2, 3)
    return PageGlassSamplingPlan(
        bottomWidth,
        bottomHeight,
        alpha
    )
}

internal fun bottomPageEdge(
    surfaceHeight: Int,
    bottomOverlay: Int
): PageEdgeStrip? {
    require(
        surfaceHeight > 0 &&
            bottomOverlay >= 0 &&
            bottomOverlay <= Int.MAX_VALUE - surfaceHeight
    )
    if (bottomOverlay == 0) return null
    // A height of 2400 with an overlay of 120 gives 2399, 2400, 2400, 2520.
    return PageEdgeStrip(
        surfaceHeight - 1,
        surfaceHeight,
        surfaceHeight,
        surfaceHeight + bottomOverlay
    )
}
