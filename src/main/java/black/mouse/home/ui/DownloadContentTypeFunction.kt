/*
 * Maps a list index to the content type computed for the download at that position.
 */
package black.mouse.home.ui

import black.mouse.home.HomeDownload

class DownloadContentTypeFunction(
    private val contentType: (HomeDownload) -> Any?,
    private val items: List<HomeDownload>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
