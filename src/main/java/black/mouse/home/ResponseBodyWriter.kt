/*
 * Streams a GeckoView response body into the content URI, opened with mode "wt", and returns the
 * number of bytes written. While copying, it updates the written count of the activity's download entry
 * whose id equals key.
 */
package black.mouse.home

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.mozilla.geckoview.WebResponse

internal class ResponseBodyWriter(
    private val response: WebResponse,
    private val activity: MainActivity,
    private val uri: Uri,
    private val key: String,
) {
    /**
     * use closes both streams even on failure. A null body or a null output stream throws
     * IllegalArgumentException from requireNotNull.
     */
    suspend fun copy(): Long =
        requireNotNull(response.body).use { input ->
            requireNotNull(activity.contentResolver.openOutputStream(uri, "wt")).use { output ->
                val buffer = ByteArray(65536)
                var received = 0L
                // Because this starts at 0, the first chunk read always triggers a progress
                // update.
                var lastNotification = 0L
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    received += count
                    val now = System.currentTimeMillis()
                    // Update the download progress on the main thread at most every 500 ms.
                    if (now - lastNotification > 500L) {
                        lastNotification = now
                        withContext(Dispatchers.Main) {
                            // The downloads list is replaced with a mapped copy rather than edited
                            // in place, and written holds the bytes received so far.
                            activity.downloads =
                                activity.downloads.map { item ->
                                    if (item.id == key) item.copy(written = received) else item
                                }
                        }
                    }
                }
                output.flush()
                received
            }
        }
}
