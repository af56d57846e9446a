/*
 * Click action that opens a saved site's URL through the activity's controller and then runs the
 * done callback.
 */
package black.mouse.home.ui

import black.mouse.home.MainActivity
import black.mouse.home.model.SavedSite

internal class OpenSiteAction(
    private val activity: MainActivity,
    private val item: SavedSite,
    private val done: () -> Unit
) : () -> Unit {
    override fun invoke() {
        activity.controller.open(item.url)
        done()
    }
}
