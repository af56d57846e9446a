/*
 * Draws a frosted-glass rounded rectangle from a captured backdrop. plan sizes the output and a
 * padded source bitmap, both downscaled to fit within 384 by 128 pixels. render blurs a copy of
 * that source with GlassPixels.blur, then shades each output pixel inside the rounded shape. Near
 * the rim it samples the blurred backdrop bilinearly at outward offsets, tinting each channel with
 * gloss, shade and highlight. The caller must supply a source array of exactly sourceWidth by
 * sourceHeight pixels from the same plan.
 */
package black.mouse.home.ui

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

object HomeRoomGlassPixels {
    /**
     * width and height are output pixels, sourceWidth and sourceHeight the padded backdrop pixels,
     * and physicalWidth and physicalHeight the unpadded input size.
     */
    data class Plan(
        val width: Int,
        val height: Int,
        val sourceWidth: Int,
        val sourceHeight: Int,
        val physicalWidth: Float,
        val physicalHeight: Float,
        val unit: Float,
        val margin: Float,
        val scale: Float,
    )

    fun plan(width: Float, height: Float, homeWidth: Float): Plan {
        require(width.isFinite() && height.isFinite() && homeWidth.isFinite())
        require(width > 0f && height > 0f && homeWidth > 0f)

        /**
         * unit scales with homeWidth against 1080, and the margin pads the source so rim
         * refraction can sample beyond the shape. Example: homeWidth 1080, width 300 and height
         * 100 give unit 1, margin 39, padded 378 by 178 and scale 0.719. That yields a 216 by 72
         * output and a 272 by 128 source.
         */
        val unit = homeWidth / 1080f
        val margin = 37f * unit + 2f
        val physicalWidth = width + margin * 2f
        val physicalHeight = height + margin * 2f
        val maxWidth = 384
        val maxHeight = 128
        // Downscale so the padded backdrop fits within maxWidth x maxHeight, never upscale.
        val scale = min(
            1f,
            min(
                maxWidth / physicalWidth,
                maxHeight / physicalHeight,
            ),
        )
        return Plan(
            width = ceil(width * scale).toInt().coerceIn(1, maxWidth),
            height = ceil(height * scale).toInt().coerceIn(1, maxHeight),
            sourceWidth = ceil(physicalWidth * scale).toInt().coerceIn(1, maxWidth),
            sourceHeight = ceil(physicalHeight * scale).toInt().coerceIn(1, maxHeight),
            physicalWidth = width,
            physicalHeight = height,
            unit = unit,
            margin = margin,
            scale = scale,
        )
    }

    fun render(
        source: IntArray,
        plan: Plan,
        radius: Float,
        nested: Boolean,
    ): IntArray {
        require(source.size == plan.sourceWidth * plan.sourceHeight)
        require(radius.isFinite() && radius >= 0f)

        // The blur works on a copy, so the caller's array is left unchanged.
        val backdrop = source.copyOf()
        val sourceUnit = plan.unit * plan.scale
        // The blur spans four units in source pixels, so scale 0.719 gives round(2.88) = 3.
        val blurRadius = (4f * sourceUnit).roundToInt().coerceIn(1, 32)
        GlassPixels.blur(backdrop, plan.sourceWidth, plan.sourceHeight, blurRadius)

        val output = IntArray(plan.width * plan.height)
        val halfWidth = plan.physicalWidth / 2f
        val halfHeight = plan.physicalHeight / 2f
        // Capping the radius at half the shorter side keeps the corner arcs inside the rectangle.
        val cornerRadius = radius.coerceAtMost(min(halfWidth, halfHeight))
        val rimWidth = 25f * plan.unit
        val rimRange = rimWidth * 0.8f
        // The top light band spans at least one source pixel in physical units, and it dims when a
        // unit is smaller than a source pixel.
        val topLightDistance = max(plan.unit, 1f / plan.scale)
        val topLightScale = min(1f, plan.unit * plan.scale)

        repeat(plan.height) { y ->
            repeat(plan.width) { x ->
                val physicalX = (x + 0.5f) * plan.physicalWidth / plan.width
                val physicalY = (y + 0.5f) * plan.physicalHeight / plan.height
                // Signed distance to the rounded rectangle; pixels outside stay transparent.
                val dx = physicalX - halfWidth
                val dy = physicalY - halfHeight
                val qx = abs(dx) - halfWidth + cornerRadius
                val qy = abs(dy) - halfHeight + cornerRadius
                val outsideX = max(qx, 0f)
                val outsideY = max(qy, 0f)
                val outside = sqrt(outsideX * outsideX + outsideY * outsideY)
                // The signed distance is negative inside, zero on the border and positive outside.
                val distance = outside + min(max(qx, qy), 0f) - cornerRadius
                if (distance > 0f) return@repeat

                val normalX: Float
                val normalY: Float
                // In a corner region the normal points away from the arc centre; elsewhere it
                // points along the axis of the nearer straight side.
                if (outside > 0f) {
                    normalX = (outsideX / outside) * if (dx < 0f) -1f else 1f
                    normalY = (outsideY / outside) * if (dy < 0f) -1f else 1f
                } else if (qx > qy) {
                    normalX = if (dx < 0f) -1f else 1f
                    normalY = 0f
                } else {
                    normalX = 0f
                    normalY = if (dy < 0f) -1f else 1f
                }

                // ripple rises from 0 at rimWidth deep to 1 at the border, so refraction grows
                // quadratically. With rimWidth 25 and distance -5, ripple is 0.8, refractOut is
                // 12.8 and chroma is 6.4.
                val ripple = (distance / rimWidth + 1f).coerceIn(0f, 1f)
                val refractOut = rimRange * ripple * ripple
                val chroma = refractOut * 0.5f
                val light = (distance / topLightDistance + 1f).coerceIn(0f, 1f) * topLightScale
                // The normal is projected onto a diagonal with y pointing down. Right and top
                // edges gain highlight, left and bottom edges gain shade, and both apply only
                // within topLightDistance of the border.
                val shade = max((-(normalX - normalY) * 0.70710677f), 0f).let { light * 0.25f * it * it }
                val highlight = max((normalX - normalY) * 0.70710677f, 0f).let { light * 0.8f * it * it }

                // margin shifts physical coordinates into the padded source, and subtracting 0.5
                // aligns them to source pixel centres.
                fun sample(channel: Int, outward: Float): Float =
                    sample(
                        backdrop,
                        plan,
                        (plan.margin + physicalX + normalX * outward) * plan.scale - 0.5f,
                        (plan.margin + physicalY + normalY * outward) * plan.scale - 0.5f,
                        channel,
                    )

                fun finalChannel(value: Float): Int {
                    // When nested is true, content is lifted 10% toward white before the shared
                    // gloss lift, shade darkening and highlight blend.
                    val content = if (nested) {
                        value + (255f - value) * 0.1f
                    } else {
                        value
                    }
                    val glossy = content + (255f - content) * 0.1f
                    val shaded = glossy * (1f - shade)
                    val illuminated = shaded + (255f - shaded) * highlight
                    return illuminated.roundToInt().coerceIn(0, 255)
                }

                // Red and blue are sampled at shifted offsets for a chromatic fringe.
                output[y * plan.width + x] =
                    (0xff shl 24) or
                        (finalChannel(sample(16, refractOut + chroma)) shl 16) or
                        (finalChannel(sample(8, refractOut)) shl 8) or
                        finalChannel(sample(0, refractOut - chroma))
            }
        }
        return output
    }

    private fun sample(
        source: IntArray,
        plan: Plan,
        rawX: Float,
        rawY: Float,
        shift: Int,
    ): Float {
        // shift picks the 8-bit channel: 16 for red, 8 for green, 0 for blue.
        fun at(x: Int, y: Int): Float =
            ((source[y * plan.sourceWidth + x] ushr shift) and 0xff).toFloat()

        // Bilinear interpolation of one channel, clamped to the source edges.
        val x = rawX.coerceIn(0f, plan.sourceWidth - 1f)
        val y = rawY.coerceIn(0f, plan.sourceHeight - 1f)
        val x0 = floor(x).toInt()
        val y0 = floor(y).toInt()
        // On the last column or row the neighbour clamps to itself, so sampling never reads past
        // the array.
        val x1 = min(x0 + 1, plan.sourceWidth - 1)
        val y1 = min(y0 + 1, plan.sourceHeight - 1)
        val xRatio = x - x0
        val yRatio = y - y0
        val top = at(x0, y0) + (at(x1, y0) - at(x0, y0)) * xRatio
        val bottom = at(x0, y1) + (at(x1, y1) - at(x0, y1)) * xRatio
        return top + (bottom - top) * yRatio
    }
}
