/*
 * Measures a fixed bottom menu through HomePageBottomMenu, using a fake page that reports a 360 ×
 * 700 page whose menu runs from a given top to the bottom edge. The helper builds a session and a
 * 1080 × 2200 view laid out in full. It binds and configures the menu, then connects the fake port
 * and reads the measurement at once.
 */
package black.mouse.home.engine

import android.view.View.MeasureSpec
import androidx.test.core.app.ApplicationProvider
import black.mouse.home.HomeApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.WebExtension
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomePageBottomMenuTest {
    private val app = ApplicationProvider.getApplicationContext<HomeApplication>()

    /** Plays the page's content script: reports a fixed menu from top to the bottom of a 360 x 700 page. */
    private class Page(val top: Int) : WebExtension.PortDelegate {
        override fun onPortMessage(message: Any, port: WebExtension.Port) {
            message as JSONObject
            // Only an enabled observe-bottom-menu request gets an answer, and the answer echoes
            // its revision.
            if (message.getString("type") != "observe-bottom-menu" || !message.getBoolean("enabled")) return
            port.deliver(JSONObject().put("type", "bottom-menu").put("revision", message.getLong("revision")).put("found", true)
                .put("width", 360).put("height", 700).put("left", 0).put("top", top).put("right", 360).put("bottom", 700))
        }
    }

    private fun measure(menuTop: Int): HomePageBottomMenu.Measurement? {
        val extension = app.runtime.webExtensionController.ensureBuiltIn("resource://android/assets/filter/", "mouse-filter@mouse.black").poll()!!
        val session = GeckoSession()
        val view = HomeGeckoView(app).apply {
            // The view is measured and laid out at 1080 px wide, the width against which the
            // 360-unit page scales by 3.
            measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2200, MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 2200)
        }
        val owner = HomePageBottomMenu.Owner(session, view, "window", "guest-1", false, 1, 1, 1)
        // The menu receives its owner through a lambda that always returns the same Owner.
        val menu = HomePageBottomMenu { owner }
        menu.bind(session, extension)
        menu.configure(view, BrowserViewportInsets(bottom = 100), 1080, true)
        extension.connect("mouse_page_geometry", session, true, Page(menuTop))
        // This is null when the reported menu is not taken as a bottom menu.
        return menu.current()
    }

    @Test
    fun aFixedMenuAtTheBottomIsMeasuredInViewPixelsAndAnOversizedOneIsNot() {
        // The page is 360 wide in a 1080 px view (factor 3); a 60-unit menu reaches 180 px up.
        assertEquals(180, measure(menuTop = 640)!!.extentFromBottomPx)
        // A "menu" taking half the page is no bottom menu.
        assertNull(measure(menuTop = 300))
    }
}
