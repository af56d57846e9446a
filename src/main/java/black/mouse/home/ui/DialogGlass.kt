/*
 * Keeps a dialog window's background looking like frosted glass over the activity behind it. Where
 * the platform offers cross-window blur and it is enabled, the window is made transparent and
 * blurs what lies behind it. Otherwise the activity's content is captured, either from the visible
 * browser engine or by copying the activity window, then shrunk and blurred on a background thread
 * and set as a DialogBackdrop. Each capture carries an id from an epoch counter, and the capture
 * is checked again at each asynchronous step, so a stale or no longer allowed image is recycled
 * instead of shown. Lifecycle events and detaching the dialog's view drive re-applying and
 * closing, and close restores the original background.
 */
package black.mouse.home.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import black.mouse.home.MainActivity
import java.util.function.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Applies a blurred browser-content background to a dialog window. */
class DialogGlass @Suppress("DEPRECATION") constructor(
    private val activity: Activity,
    private val window: Window,
    private val dark: Boolean,
) : AutoCloseable {
    /**
     * Runs on the main thread, immediately when already there; SupervisorJob keeps one failed
     * snapshot from cancelling the others, and close cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val view = window.decorView
    /**
     * Kept from construction so close can put the dialog's own background back.
     */
    private val oldBackground = view.background
    private val tint = if (dark) 0xb329282f.toInt() else 0xb3ffffff.toInt()
    private val manager = activity.getSystemService(WindowManager::class.java)
    private val lifecycle = (activity as? LifecycleOwner)?.lifecycle
    private var closed = false
    /**
     * Each snapshot takes ++epoch as its id; any later increment by stop, close or a newer
     * snapshot makes the older result fail epoch == id in snapshotValid.
     */
    private var epoch = 0
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        // On stop, drop any pending snapshot and fall back to an opaque background.
        if (event == Lifecycle.Event.ON_STOP) {
            epoch++
            window.setBackgroundDrawable(ColorDrawable(if (dark) 0xff29282f.toInt() else 0xfff3f3f6.toInt()))
        }
        // Stop left an opaque background, so resume captures or blurs again.
        if (event == Lifecycle.Event.ON_RESUME) apply()
        if (event == Lifecycle.Event.ON_DESTROY) close()
    }
    private val attachment = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = Unit
        // Closing when the decor view detaches means the observer, listeners and scope do not
        // outlive the dialog.
        override fun onViewDetachedFromWindow(v: View) = close()
    }
    private var blurListener: Consumer<Boolean>? = null

    init {
        view.addOnAttachStateChangeListener(attachment)
        lifecycle?.addObserver(lifecycleObserver)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= 29) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
        WindowCompat.getInsetsController(window, view).apply {
            // A light appearance means dark bar icons, which suit a light surface;
            // so the flag is the inverse of the dark theme.
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
        if (Build.VERSION.SDK_INT >= 31) {
            // Registering reports the current blur state right away, which also does the first
            // apply; later toggles of cross-window blur call apply again.
            blurListener = Consumer<Boolean> { apply() }.also { manager.addCrossWindowBlurEnabledListener(it) }
        } else {
            @Suppress("DEPRECATION")
            apply()
        }
    }

    @Suppress("DEPRECATION")
    private fun apply() {
        if (closed) return
        if (Build.VERSION.SDK_INT >= 31 && manager.isCrossWindowBlurEnabled) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            @Suppress("DEPRECATION")
            window.addFlags(FLAG_BLUR_BEHIND)
            val attrs = window.attributes
            // The radius is 24dp in pixels; at density 2.75 this gives 66.
            attrs.blurBehindRadius = (24 * activity.resources.displayMetrics.density).toInt()
            window.attributes = attrs
        } else {
            @Suppress("DEPRECATION")
            window.clearFlags(FLAG_BLUR_BEHIND)
            snapshot()
        }
    }

    private fun snapshot() {
        val id = ++epoch
        val main = activity as? MainActivity
        val profile = main?.home?.profileKey
        val documentEpoch = main?.controller?.documentEpoch
        // The opaque color is set before any check, so the dialog never sits transparent while a
        // capture is pending, refused or failed.
        window.setBackgroundDrawable(ColorDrawable(if (dark) 0xff29282f.toInt() else 0xfff3f3f6.toInt()))
        if (!snapshotValid(id, main, profile, documentEpoch)) return
        val visibleEngine = main?.controller?.visibleBrowserView()
        // The browser engine is used only when it is visible and the overview is hidden; its
        // bitmap arrives asynchronously, and a null bitmap or an exception leaves the opaque
        // background.
        if (main != null && visibleEngine != null && !main.controller.overviewVisible) {
            try {
                visibleEngine.capturePixels().accept({ bitmap ->
                    if (bitmap != null) snapshotAccept(id, main, profile, documentEpoch, bitmap)
                }) { }
            } catch (_: Exception) { }
            return
        }
        val root = activity.window.decorView
        if (root.width <= 0 || root.height <= 0) return
        // Caps the copy at 384 by 768 while keeping the aspect ratio; a 1080 by 2400 window gives
        // min(1, 0.356, 0.32) = 0.32, so a 345 by 768 bitmap.
        val scale = minOf(1f, 384f / root.width, 768f / root.height)
        val bitmap = Bitmap.createBitmap(
            (root.width * scale).toInt().coerceAtLeast(1),
            (root.height * scale).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        try {
            // The callback runs on the main looper; on any result but success, or if the request
            // is rejected, the bitmap is recycled here because nothing else owns it.
            PixelCopy.request(activity.window, bitmap, { result ->
                if (result == PixelCopy.SUCCESS) {
                    snapshotAccept(id, main, profile, documentEpoch, bitmap)
                } else {
                    bitmap.recycle()
                }
            }, Handler(Looper.getMainLooper()))
        } catch (_: IllegalArgumentException) {
            bitmap.recycle()
        }
    }

    /**
     * Capture is refused in private mode or when either window is FLAG_SECURE; the profile and
     * document epoch read at the start must still match, so an image of another profile or
     * document is never shown.
     */
    private fun snapshotValid(
        id: Int,
        main: MainActivity?,
        profile: String?,
        documentEpoch: Long?,
    ): Boolean = !closed &&
        epoch == id &&
        !activity.isFinishing &&
        !activity.isDestroyed &&
        main?.home?.privateMode != true &&
        (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) == 0 &&
        (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) == 0 &&
        (main == null || (main.home?.profileKey == profile && main.controller?.documentEpoch == documentEpoch))

    private fun snapshotAccept(
        id: Int,
        main: MainActivity?,
        profile: String?,
        documentEpoch: Long?,
        bitmap: Bitmap,
    ) {
        // The capture completed asynchronously, so everything is checked again before more work is
        // spent on it.
        if (!snapshotValid(id, main, profile, documentEpoch)) {
            bitmap.recycle()
            return
        }
        // Position and size of the source are read on the main thread, before the background work,
        // so DialogBackdrop can line the blurred image up with where the dialog sits.
        val locationInView = IntArray(2)
        activity.window.decorView.getLocationOnScreen(locationInView)
        val sourceWidth = activity.window.decorView.width
        val sourceHeight = activity.window.decorView.height
        scope.launch {
            val blurred = try {
                withContext(Dispatchers.Default) {
                    // Engine captures may be full size, so they are shrunk here too; a PixelCopy
                    // bitmap is already within bounds, its scale is 1, and createScaledBitmap can
                    // hand back the same instance, hence the identity check below.
                    val scale = minOf(1f, 384f / bitmap.width, 768f / bitmap.height)
                    val scaled = Bitmap.createScaledBitmap(
                        bitmap,
                        (bitmap.width * scale).toInt().coerceAtLeast(1),
                        (bitmap.height * scale).toInt().coerceAtLeast(1),
                        true,
                    )
                    val pixels = IntArray(scaled.width * scaled.height)
                    scaled.getPixels(pixels, 0, scaled.width, 0, 0, scaled.width, scaled.height)
                    // The same pixel array passed to GlassPixels.blur is what becomes the new
                    // bitmap.
                    GlassPixels.blur(pixels, scaled.width, scaled.height, 9)
                    Bitmap.createBitmap(pixels, scaled.width, scaled.height, Bitmap.Config.ARGB_8888).also {
                        if (scaled !== bitmap) scaled.recycle()
                    }
                }
            } finally {
                // The source is recycled whether blurring finished, threw or was cancelled.
                bitmap.recycle()
            }
            // A third check, since the dialog may have closed or the document changed during the
            // background blur.
            if (!snapshotValid(id, main, profile, documentEpoch)) {
                blurred.recycle()
                return@launch
            }
            window.setBackgroundDrawable(
                DialogBackdrop(
                    blurred,
                    view,
                    locationInView[0],
                    locationInView[1],
                    sourceWidth,
                    sourceHeight,
                    tint,
                ),
            )
        }
    }

    /**
     * Safe to call twice; bumping epoch invalidates any capture in flight, and the steps after it
     * undo everything init set up.
     */
    override fun close() {
        if (closed) return
        closed = true
        epoch++
        scope.cancel()
        lifecycle?.removeObserver(lifecycleObserver)
        view.removeOnAttachStateChangeListener(attachment)
        if (Build.VERSION.SDK_INT >= 31) blurListener?.let(manager::removeCrossWindowBlurEnabledListener)
        @Suppress("DEPRECATION")
        window.clearFlags(FLAG_BLUR_BEHIND)
        window.setBackgroundDrawable(oldBackground)
    }

    private companion object {
        /**
         * A constant keeps the deprecation suppression in one place.
         */
        @Suppress("DEPRECATION")
        const val FLAG_BLUR_BEHIND = WindowManager.LayoutParams.FLAG_BLUR_BEHIND
    }
}
