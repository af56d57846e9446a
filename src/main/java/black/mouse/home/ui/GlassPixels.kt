/*
 * Builds and measures ARGB pixel buffers for a glass effect. progressive blurs two copies of the
 * source through blur, which alternates pass calls, then mixes the sharp, moderate and strong
 * images row by row. extendEdgeRow tiles one row into a full buffer. roughness scores how much
 * colour changes horizontally. All buffers are row-major, so a pixel sits at y * width + x.
 */
package black.mouse.home.ui

import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

internal object GlassPixels {
    /**
     * Example: row [a, b] with height 3 gives [a, b, a, b, a, b], since index i reads row[i %
     * row.size].
     */
    fun extendEdgeRow(row: IntArray, height: Int): IntArray {
        require(row.isNotEmpty() && height > 0)
        return IntArray(row.size * height) { row[it % row.size] }
    }

    // Blends each row from the sharp source through a moderate blur to a strong blur,
    // with the strongest blur at the edge row.
    fun progressive(source: IntArray, width: Int, height: Int, edgeAtTop: Boolean): IntArray {
        require(width > 0 && height > 0 && source.size == width * height)
        val moderate = source.copyOf().also { blur(it, width, height, 3) }
        val extreme = source.copyOf().also { blur(it, width, height, 9) }
        for (y in 0 until height) {
            // fraction is 1 at the edge row and 0 at the opposite row, and a single row counts as
            // the edge.
            val fraction = if (height == 1) 1f else if (edgeAtTop) 1f - y / (height - 1f) else y / (height - 1f)
            // Smoothstep eases the ramp; with height 5 and edgeAtTop, row 1 has fraction 0.75 and
            // smooth 0.84375.
            val smooth = fraction * fraction * (3f - 2f * fraction)
            val lower = if (smooth < .5f)  source else moderate
            val upper = if (smooth < .5f) moderate else extreme
            // Each half of the range is rescaled to 0..1. Row 1 above ends up 0.6875 of the way
            // from moderate to extreme, and smooth 0.5 gives exactly moderate.
            val blend = (if (smooth < .5f) smooth else smooth - .5f) * 2f
            for (x in 0 until width) {
                val index = y * width + x
                // The result overwrites extreme in place. This works because each index is read as
                // upper before it is written. All four channels, alpha included, are interpolated
                // and then truncated.
                extreme[index] = (0..3).fold(0) { color, channel ->
                    val shift = channel * 8
                    val start = lower[index] ushr shift and 0xff
                    val end = upper[index] ushr shift and 0xff
                    color or ((start + (end - start) * blend).toInt().coerceIn(0, 255) shl shift)
                }
            }
        }
        return extreme
    }

    fun roughness(pixels: IntArray, width: Int, height: Int): Double {
        // With fewer than two columns there are no adjacent pairs, so the score is 0.
        if (width < 2 || height < 1) return 0.0
        var total = 0L
        repeat(height) { y ->
            for (x in 1 until width) {
                val left = pixels[y * width + x - 1]
                val right = pixels[y * width + x]
                total += abs((left shr 16 and 0xff) - (right shr 16 and 0xff)) +
                    abs((left shr 8 and 0xff) - (right shr 8 and 0xff)) +
                    abs((left and 0xff) - (right and 0xff))
            }
        }
        // This is the mean absolute difference per channel per pair, in 0..255, with alpha
        // ignored. Example: two pixels differing by 12 in red only give 12 / 3 = 4.
        return total.toDouble() / ((width - 1) * height * 3)
    }

    fun blur(pixels: IntArray, width: Int, height: Int, radius: Int) {
        require(width > 0 && height > 0 && pixels.size == width * height && radius in 1..32)
        val buffer = IntArray(pixels.size)
        var input = pixels
        var output = buffer
        // Three box passes in each direction approximate a Gaussian. The horizontal pass writes
        // into buffer and the vertical pass writes back, so the result ends in pixels.
        repeat(3) {
            pass(input, output, width, height, radius, horizontal = true)
            pass(output, input, width, height, radius, horizontal = false)
        }
    }

    // One box-blur pass along rows or columns using a running channel sum, clamping at the edges.
    private fun pass(source: IntArray, target: IntArray, width: Int, height: Int, radius: Int, horizontal: Boolean) {
        val lines = if (horizontal) height else width
        val samples = if (horizontal) width else height
        val stride = if (horizontal) 1 else width
        // Edges repeat the end sample, so with radius 1 the first output averages samples 0, 0 and
        // 1.
        val support = radius * 2 + 1
        repeat(lines) { line ->
            val base = if (horizontal) line * width else line
            var alpha = 0
            var red = 0
            var green = 0
            var blue = 0
            for (sample in -radius..radius) {
                val value = source[sample.coerceIn(0, samples - 1) * stride + base]
                // ushr keeps alpha unsigned, so opaque pixels add 255 rather than a negative
                // value.
                alpha += value ushr 24
                red += value shr 16 and 0xff
                green += value shr 8 and 0xff
                blue += value and 0xff
            }
            // After each output the window slides by one, dropping sample - radius and adding
            // sample + radius + 1, both clamped. Each average truncates on division.
            var index = base
            repeat(samples) { sample ->
                target[index] = alpha / support shl 24 or (red / support shl 16) or
                    (green / support shl 8) or (blue / support)
                val removed = source[(sample - radius).coerceAtLeast(0) * stride + base]
                val added = source[(sample + radius + 1).coerceAtMost(samples - 1) * stride + base]
                alpha += (added ushr 24) - (removed ushr 24)
                red += (added shr 16 and 0xff) - (removed shr 16 and 0xff)
                green += (added shr 8 and 0xff) - (removed shr 8 and 0xff)
                blue += (added and 0xff) - (removed and 0xff)
                index += stride
            }
        }
    }
}
