/*
 * Opens a Flash download through the activity, passing true where the open action passes false.
 */
package black.mouse.home.ui

import black.mouse.home.HomeDownload
import black.mouse.home.MainActivity

internal class DownloadsFlashAction(private val activity: MainActivity, private val item: HomeDownload) : () -> Unit {
    override fun invoke() = activity.openFlashDownload(item, true)
}
