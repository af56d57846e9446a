/*
 * Fetches a site's icon over HTTPS and decodes it to a Bitmap, returning null on any failure. A
 * candidate URL is used only when its origin matches the page's origin; otherwise /favicon.ico on
 * that origin is used. Redirects are off, timeouts are five seconds, and the body is limited to
 * 262,144 bytes.
 */
package black.mouse.home.engine

import android.graphics.Bitmap
import black.mouse.home.model.HomeUrls
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

object HomeSiteIcons {
    fun load(page: String, candidate: String? = null): Bitmap? {
        val origin = HomeUrls.origin(page) ?: return null
        if (!origin.startsWith("https://")) return null
        val target = candidate
            ?.takeIf { HomeUrls.origin(it) == origin }
            ?: "$origin/favicon.ico"
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(target).openConnection() as HttpURLConnection).apply {
                // With redirects off, a 3xx response is not HTTP_OK and yields null, so the
                // request never leaves the origin.
                instanceFollowRedirects = false
                connectTimeout = 5_000
                readTimeout = 5_000
                setRequestProperty("Accept", "image/avif,image/webp,image/png,image/x-icon,image/*;q=0.8")
            }
            // An unknown length is -1 and passes this check, so the read loop below enforces the
            // limit as well.
            if (connection!!.responseCode != HttpURLConnection.HTTP_OK ||
                connection!!.contentLengthLong > 262_144L
            ) return null
            val bytes = connection!!.inputStream.use { stream ->
                ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(8_192)
                    // Reads at most one byte past the limit so oversized icons can be rejected.
                    while (output.size() <= 262_144) {
                        // For example, after 262,140 bytes at most 5 more are requested, and
                        // reaching 262,145 ends the loop.
                        val count = stream.read(buffer, 0, buffer.size.coerceAtMost(262_145 - output.size()))
                        if (count < 0) break
                        output.write(buffer, 0, count)
                    }
                }.toByteArray()
            }
            if (bytes.isEmpty() || bytes.size > 262_144) null else HomeIconDecoder.decode(bytes)
        } catch (error: Exception) {
            null
        } finally {
            // The connection is disconnected on every path, including the early returns.
            connection?.disconnect()
        }
    }
}
