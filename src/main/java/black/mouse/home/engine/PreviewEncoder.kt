/*
 * Encodes a preview bitmap as PNG in memory and returns null when compress reports failure.
 */
package black.mouse.home.engine

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

internal class PreviewEncoder(
    private val preview: Bitmap,
) {
    /**
     * PNG is lossless, so the quality value of 100 has no effect.
     */
    suspend fun encode(): ByteArray? =
        ByteArrayOutputStream().use { bytes ->
            bytes.takeIf { preview.compress(Bitmap.CompressFormat.PNG, 100, it) }?.toByteArray()
        }
}
