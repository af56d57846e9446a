/*
 * Copies a region of the SurfaceView inside a HomeGeckoView into a new bitmap using PixelCopy,
 * then hands the result to a callback. It must be called on the main thread. The copy runs on a
 * background HandlerThread that is started lazily, and the result is delivered on the main looper.
 * complete is called at most once, with null for invalid input, allocation failure or copy
 * failure.
 */
package black.mouse.home.engine

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.atomic.AtomicBoolean

internal object HomePagePreviewCapture {
    private val main = Handler(Looper.getMainLooper())
    /**
     * The copy thread starts on first use and is kept for later captures.
     */
    private val copies = lazy {
        HandlerThread("MousePreviewCopy").apply { start() }.looper.let(::Handler)
    }

    fun capture(
        view: HomeGeckoView,
        source: Rect,
        width: Int,
        height: Int,
        complete: (Bitmap?) -> Unit
    ) {
        check(Looper.myLooper() == Looper.getMainLooper())
        val surface = view.findSurface()
        val frame = surface?.holder?.surfaceFrame
        // The output is capped at 360x720, the source must lie inside the surface, and the
        // holder's frame must match the view's size.
        if (surface == null || frame == null || !surface.isShown || !surface.holder.surface.isValid ||
            width !in 1..360 ||
            height !in 1..720 ||
            source.isEmpty ||
            source.left < 0 ||
            source.top < 0 ||
            source.right > surface.width ||
            source.bottom > surface.height ||
            frame.width() != surface.width ||
            frame.height() != surface.height
        ) {
            complete(null)
            return
        }
        val bitmap = try {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        } catch (_: OutOfMemoryError) {
            complete(null)
            return
        } catch (_: Exception) {
            complete(null)
            return
        }
        val finished = AtomicBoolean()
        // Delivers the result once, on the main thread
        fun finish(success: Boolean) {
            if (!finished.compareAndSet(false, true)) return
            // On failure the bitmap is recycled and the caller receives null.
            val result = bitmap.takeIf { success }
            if (!success) {
                bitmap.recycle()
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                complete(result)
            } else if (!main.post { complete(result) }) {
                result?.recycle()
            }
        }
        try {
            // PixelCopy scales the source rect into the bitmap's size; the Rect is copied so that
            // later changes by the caller have no effect.
            PixelCopy.request(
                surface,
                Rect(source),
                bitmap,
                { result -> finish(result == PixelCopy.SUCCESS) },
                copies.value
            )
        } catch (_: Exception) {
            finish(false)
        }
    }

    /**
     * Depth-first search that returns the first SurfaceView found.
     */
    private fun View.findSurface(): SurfaceView? {
        if (this is SurfaceView) return this
        if (this is ViewGroup) {
            repeat(childCount) { index ->
                getChildAt(index).findSurface()?.let { return it }
            }
        }
        return null
    }
}
