/*
 * Click action that removes one bookmark from the home state, matching it by the saved site's id.
 */
package black.mouse.home.ui

import black.mouse.home.model.HomeState
import black.mouse.home.model.SavedSite

internal class RemoveBookmarkAction(
    private val state: HomeState,
    private val item: SavedSite
) : () -> Unit {
    override fun invoke() {
        state.removeBookmark(item.id)
    }
}
