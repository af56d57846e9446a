/*
 * Picks a dark or light ink color for controls drawn over sampled page pixels. sampleRegion maps a
 * control's bounds inside a frame onto a width-by-height bitmap and returns null when either
 * rectangle is empty, the bitmap has no size or the control sticks out of the frame. foreground
 * then averages the pixels of such a rectangle and returns whichever of DARK or LIGHT has the
 * higher contrast ratio against that average. No state is kept between calls.
 */
package black.mouse.home.ui

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt

object PageControlsInk {
    const val DARK: Int = 0xFF202126.toInt()
    const val LIGHT: Int = 0xFFF0F0F4.toInt()

    fun sampleRegion(
        frame: GlassSampleRegion, control: GlassSampleRegion,
        width: Int, height: Int,
    ): GlassSampleRegion? {
        if (width <= 0 || height <= 0 || frame.left >= frame.right || frame.top >= frame.bottom ||
            control.left >= control.right || control.top >= control.bottom ||
            control.left < frame.left || control.top < frame.top ||
            control.right > frame.right || control.bottom > frame.bottom
        ) return null

        // Floor on the near edges and ceil on the far edges widen the result to every partly
        // covered pixel. For example, a frame spanning 0..200 and a control spanning 50..150 on a
        // 100-pixel-wide bitmap give columns 25..75.
        val left = floor(
            (control.left - frame.left).toDouble() * width /
                    (frame.right - frame.left),
        ).toInt().coerceIn(0, width - 1)
        val top = floor(
            (control.top - frame.top).toDouble() * height /
                    (frame.bottom - frame.top),
        ).toInt().coerceIn(0, height - 1)
        val right = ceil(
            (control.right - frame.left).toDouble() * width /
                    (frame.right - frame.left),
        ).toInt().coerceIn(left + 1, width)
        val bottom = ceil(
            (control.bottom - frame.top).toDouble() * height /
                    (frame.bottom - frame.top),
        ).toInt().coerceIn(top + 1, height)
        return GlassSampleRegion(left, top, right, bottom)
    }

    fun foreground(
        pixels: IntArray,
        width: Int,
        height: Int,
        left: Int = 0,
        top: Int = 0,
        right: Int = width,
        bottom: Int = height,
    ): Int {
        require(width > 0 && height > 0 && pixels.size == width * height)
        // The region must be non-empty and lie inside the bitmap, so count below is never zero.
        require(left in 0 until right && right <= width && top in 0 until bottom && bottom <= height)

        // Long sums keep large regions from overflowing the per-channel totals.
        var red = 0L
        var green = 0L
        var blue = 0L
        for (y in top until bottom) {
            for (x in left until right) {
                val color = pixels[y * width + x]
                red += color ushr 16 and 0xFF
                green += color ushr 8 and 0xFF
                blue += color and 0xFF
            }
        }
        val count = ((right - left) * (bottom - top)).toDouble()
        // Averages a channel and lifts it slightly toward white.
        fun filled(sum: Long): Int =
            (sum / count * 0.9 + 25.5).roundToInt().coerceIn(0, 255)

        // Alpha is forced opaque. A channel average of 0 becomes 26 (25.5 rounded up) and 255
        // stays 255, so the average is never pure black.
        val average = 0xFF000000.toInt() or
                (filled(red) shl 16) or
                (filled(green) shl 8) or
                filled(blue)
        // On a tie the dark ink wins.
        return if (contrast(DARK, average) >= contrast(LIGHT, average)) DARK else LIGHT
    }

    /**
     * Divides the larger luminance plus 0.05 by the smaller luminance plus 0.05, so the order of
     * the arguments does not matter and the result is at least 1.
     */
    private fun contrast(first: Int, second: Int): Double {
        val firstLight = luminance(first) + 0.05
        val secondLight = luminance(second) + 0.05
        return if (firstLight > secondLight) firstLight / secondLight
        else secondLight / firstLight
    }

    /**
     * Linearizes each sRGB channel, then weights red, green and blue by 0.2126, 0.7152 and 0.0722.
     * Alpha is ignored.
     */
    private fun luminance(color: Int): Double {
        fun channel(value: Int, shift: Int): Double {
            val normalized = (value ushr shift and 0xFF) / 255.0
            return if (normalized <= 0.04045) normalized / 12.92
            else ((normalized + 0.055) / 1.055).pow(2.4)
        }
        return 0.2126 * channel(color, 16) + 0.7152 * channel(color, 8) +
                0.0722 * channel(color, 0)
    }
}
