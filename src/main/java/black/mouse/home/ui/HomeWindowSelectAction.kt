/*
 * A click action that clears focus first, then asks the activity's controller to select this
 * window by its id.
 */
package black.mouse.home.ui

import androidx.compose.ui.focus.FocusManager
import black.mouse.home.MainActivity
import black.mouse.home.model.HomeWindow

class HomeWindowSelectAction(
    private val focus: FocusManager,
    private val activity: MainActivity,
    private val window: HomeWindow
) : () -> Unit {
    override fun invoke() {
        focus.clearFocus()
        activity.controller.select(window.id)
    }
}
