/*
 * Draws one cell of a lazy grid of home windows. The grid calls the instance with its item scope
 * and an index, and the index picks the window from the list. Each cell is a full-width box of
 * fixed height that holds one tile, which shares the grid's radius, page flag and activity.
 */
package black.mouse.home.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.Dp

import black.mouse.home.MainActivity
import black.mouse.home.model.HomeWindow

internal class HomeRoomGridItemContent(
    private val items: List<HomeWindow>,
    private val tileHeight: Dp,
    private val currentPage: Boolean,
    private val activity: MainActivity,
    private val radius: Dp,
    private val focus: FocusManager,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val window = items[index]
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(tileHeight)
                    .currentPageTag(currentPage, "home_overflow_window_${window.id}"),
        ) {
            // Keyed on focus, activity and window, so the tap handler is rebuilt only when one of
            // these changes.
            val onTap = remember(focus, activity, window) { HomeWindowSelectAction(focus, activity, window) }
            HomeWindowTile(
                activity = activity,
                window = window,
                radius = radius,
                currentPage = currentPage,
                onTap = onTap,
                onLongPress = remember { {} },
            )
        }
    }
}
