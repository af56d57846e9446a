/*
 * Loads stored preview images for the keys in a request and hands each one to the controller. It
 * can then queue the keys that are still missing for generation. Work stops as soon as the
 * controller's previewBatch changes or the controller no longer owns a key.
 */
package black.mouse.home.engine

import android.graphics.BitmapFactory
import kotlinx.coroutines.withContext

internal class RefreshPreviewCardsJob(
    private val request: HomeController.PreviewCards,
    private val batch: Int,
    private val controller: HomeController,
) {
    suspend fun run() {
        request.keys.forEach keyLoop@{ key ->
            if (batch != controller.previewBatch || !controller.ownsPreview(key)) return
            if (controller.previewKeys[key.window] == key && controller.previews[key.window] != null) return@keyLoop
            val bitmap = withContext(controller.previewIo) {
                controller.previewStore.read(key)?.let { bytes ->
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    // Decoding only the bounds first rejects empty images, or images wider than
                    // 360 or taller than 720, before a full decode.
                    if (bounds.outWidth !in 1..360 || bounds.outHeight !in 1..720) return@let null
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
            }
            if (bitmap != null) {
                // The decoded bitmap is always recycled here once retainPreview returns or throws.
                try {
                    if (batch == controller.previewBatch && controller.ownsPreview(key)) {
                        controller.retainPreview(key, bitmap, false)
                    }
                } finally {
                    bitmap.recycle()
                }
            }
        }
        if (
            batch != controller.previewBatch ||
            !request.preload ||
            !controller.overviewVisible ||
            !controller.previewOwnerReady()
        ) return
        // Keys whose preview the controller already holds are left out of the waiting queue.
        controller.waitingPreviews.addAll(
            request.keys.filterNot { key ->
                controller.previewKeys[key.window] == key && controller.previews[key.window] != null
            },
        )
        controller.startNextPreview()
    }
}
