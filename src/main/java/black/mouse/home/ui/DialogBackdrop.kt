/*
 * A Drawable that paints a bitmap placed in screen coordinates behind a view and then covers it
 * with a tint color.
 */
package black.mouse.home.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View

internal class DialogBackdrop(
    private val bitmap: Bitmap,
    private val view: View,
    private val x: Int,
    private val y: Int,
    private val width: Int,
    private val height: Int,
    private val tint: Int,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    override fun draw(canvas: Canvas) {
        val loc = IntArray(2)
        view.getLocationOnScreen(loc)
        // The screen rectangle is converted to the view's own coordinates on every draw. For
        // example, a bitmap at screen x=100 with the view at screen x=40 is drawn at left 60.
        val left = x - loc[0]
        val top = y - loc[1]
        canvas.drawBitmap(bitmap, null, RectF(left.toFloat(), top.toFloat(), (left + width).toFloat(), (top + height).toFloat()), paint)
        // drawColor blends with SRC_OVER by default, so a translucent tint dims the bitmap instead
        // of replacing it.
        canvas.drawColor(tint)
    }

    /**
     * Alpha and the color filter reach the bitmap only, because the tint is drawn without this
     * paint.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(filter: ColorFilter?) { paint.colorFilter = filter }
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
