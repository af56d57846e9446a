/*
 * Decides whether a page prompt may be shown now. The activity must be alive, focused and resumed,
 * and the session must be both the controller's active one and the one in its visible browser
 * view, which must show on screen.
 */
package black.mouse.home.engine

import android.app.Activity
import android.graphics.Rect
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import org.mozilla.geckoview.GeckoSession

internal fun canPresentPagePrompt(
    activity: Activity,
    controller: HomeController,
    session: GeckoSession
): Boolean {
    if (activity.isFinishing || activity.isDestroyed || !activity.hasWindowFocus()) return false
    if ((activity as? LifecycleOwner)?.lifecycle?.currentState != Lifecycle.State.RESUMED) return false
    if (controller.overviewVisible || controller.activeSession !== session) return false
    val visible = controller.visibleBrowserView() ?: return false
    return visible.session === session &&
        visible.isAttachedToWindow &&
        visible.windowVisibility == View.VISIBLE &&
        visible.getGlobalVisibleRect(Rect())
}
