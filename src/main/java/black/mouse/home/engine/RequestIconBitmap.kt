/*
 * Fetches a site icon bitmap for a URL and candidate by suspending on HomeSiteIcons.load.
 */
package black.mouse.home.engine

import android.graphics.Bitmap

/** Loads the site icon for [url] through [HomeSiteIcons]. */
internal class RequestIconBitmap(
    private val url: String,
    private val candidate: String,
) {
    suspend fun load(): Bitmap? =
        HomeSiteIcons.load(url, candidate)
}
