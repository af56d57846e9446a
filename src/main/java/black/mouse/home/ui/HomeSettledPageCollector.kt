/*
 * Turns each newly settled pager page into a room selection, snapping the pager back when the
 * selection does not happen.
 */
package black.mouse.home.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.focus.FocusManager
import black.mouse.home.MainActivity
import black.mouse.home.model.HomeState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Settled-page collector: when the pager settles on a page other than the active room's,
 * clears focus and selects that room, scrolling back to the active room's page if the
 * selection is not made.
 */
class HomeSettledPageCollector(
    private val state: HomeState,
    private val focus: FocusManager,
    private val activity: MainActivity,
    private val pager: PagerState
) : FlowCollector<Int> {
    override suspend fun emit(settledPage: Int) {
        // Pager index of the active room. If no room matches activeRoomId, indexOfFirst gives -1,
        // which is coerced to page 0.
        val drawerIndex = state.rooms.indexOfFirst { it.id == state.activeRoomId }.coerceAtLeast(0)
        if (settledPage != drawerIndex) {
            focus.clearFocus()
            // On false, the pager returns to the active room's page so it does not rest on an
            // unselected room.
            if (!selectHomeRoom(activity, settledPage)) {
                pager.scrollToPage(drawerIndex)
            }
        }
    }
}
