/*
 * Moves keyboard focus to a browser view once, after its next layout pass, and only if the session
 * captured at creation is still the one shown. The listener removes itself on the first layout
 * change. It then posts the checks to the view's message queue, so they run after the current
 * layout completes.
 */
package black.mouse.home.ui

import android.view.View
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import black.mouse.home.engine.HomeController
import black.mouse.home.engine.HomeGeckoView
import org.mozilla.geckoview.GeckoSession

private class FocusOnLayoutListener(
    private val geckoView: HomeGeckoView,
    private val expectedSession: GeckoSession?,
    private val controller: HomeController,
    private val focus: FocusManager,
    private val keyboardController: SoftwareKeyboardController?
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Removing the listener first makes it fire only once, so later resizes do not pull focus
        // back to the page.
        view.removeOnLayoutChangeListener(this)
        // Focus the page only if it is still the visible, active and usable one.
        geckoView.post {
            val session = expectedSession
            // These are identity checks, so a null expected session never focuses. A session
            // swapped in after this listener was created also leaves focus alone.
            if (session != null && geckoView.session === session && controller.activeSession === session) {
                val visibleView = controller.visibleBrowserView()
                if (
                    visibleView === geckoView &&
                    geckoView.isEnabled &&
                    geckoView.isAttachedToWindow &&
                    geckoView.isShown &&
                    geckoView.hasWindowFocus() &&
                    geckoView.width > 0 &&
                    geckoView.height > 0 &&
                    !controller.overviewVisible
                ) {
                    // Compose focus is cleared and the keyboard hidden before the view asks for
                    // focus, so a Compose text field does not keep it.
                    focus.clearFocus(force = true)
                    keyboardController?.hide()
                    geckoView.requestFocus()
                }
            }
        }
    }
}
