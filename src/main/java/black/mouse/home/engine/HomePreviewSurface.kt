/*
 * Gives a GeckoSession an offscreen ImageReader surface to render into, at a fixed size. Frames
 * are drained and discarded as they arrive. When Gecko reports the surface lost, it is rebuilt
 * once, and a second loss closes everything. close is idempotent and releases the display acquired
 * at construction.
 */
package black.mouse.home.engine

import android.graphics.PixelFormat
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import org.mozilla.geckoview.GeckoDisplay
import org.mozilla.geckoview.GeckoSession

internal class HomePreviewSurface(
    private val session: GeckoSession,
    private val width: Int,
    private val height: Int
) : AutoCloseable {

    private val handler = Handler(Looper.getMainLooper())
    val display: GeckoDisplay = session.acquireDisplay()
    private var reader: ImageReader? = null
    private var closed = false
    private var recoveries = 0

    init {
        try {
            replaceSurface()
        } catch (error: Exception) {
            // Closing here releases the display already acquired, because a failed constructor
            // never returns an object whose close a caller could use.
            close()
            throw error
        }
    }

    private fun replaceSurface() {
        if (closed) return
        val previous = reader
        // The old surface is announced destroyed before the new one is set. The old reader is
        // closed only in finally, after Gecko has switched away from it.
        if (previous != null) display.surfaceDestroyed()
        try {
            val replacement = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
            // Drain frames so the reader never stalls the producer.
            replacement.setOnImageAvailableListener({ runCatching { it.acquireLatestImage()?.close() } }, handler)
            reader = replacement
            display.surfaceChanged(
                GeckoDisplay.SurfaceInfo.Builder(replacement.surface)
                    .size(width, height)
                    .newSurfaceProvider {
                        // Recreate the surface once; give up on further losses.
                        if (!closed) {
                            // Only the first loss triggers a rebuild. Later losses, or a rebuild
                            // that throws, close the surface.
                            if (recoveries++ == 0) {
                                try {
                                    replaceSurface()
                                } catch (error: Exception) {
                                    close()
                                }
                            } else {
                                close()
                            }
                        }
                    }
                    .build()
            )
        } finally {
            previous?.close()
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        try {
            // The nested finally blocks make sure the display is released and the reader closed
            // even if an earlier step throws.
            if (reader != null) display.surfaceDestroyed()
        } finally {
            try {
                session.releaseDisplay(display)
            } finally {
                reader?.close()
                reader = null
            }
        }
    }
}
