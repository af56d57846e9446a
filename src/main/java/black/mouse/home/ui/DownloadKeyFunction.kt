/*
 * Maps a list index to the key computed for the download at that position.
 */
package black.mouse.home.ui

import black.mouse.home.HomeDownload

class DownloadKeyFunction(
    private val key: (HomeDownload) -> Any?,
    private val items: List<HomeDownload>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
