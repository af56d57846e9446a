/*
 * Drives HomePageAppearance through a fake content-script port on the built-in filter extension
 * and checks which page colours it keeps for a session. The fake answers each
 * page-appearance-config with the same revision, so colours arrive inside the connect or setDark
 * call. Replies with a stale revision, a non-hex colour or an unexpected key leave the colours
 * unchanged. A port opened for a frame is told to close, and documentStarted clears the colours
 * and closes the page's port.
 */
package black.mouse.home.engine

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
class HomePageAppearanceTest {
    /** Plays the page's content script: answers each config with the page's colours. */
    private class ContentScript(val top: String, val bottom: String) : WebExtension.PortDelegate {
        val received = mutableListOf<JSONObject>()
        override fun onPortMessage(message: Any, port: WebExtension.Port) {
            message as JSONObject
            received += message
            if (message.getString("type") == "page-appearance-config") {
                port.deliver(JSONObject().put("type", "page-appearance").put("revision", message.getLong("revision"))
                    .put("top", top).put("bottom", bottom))
            }
        }
    }

    @Test
    fun theTopLevelPagesColoursReachTheSessionForTheCurrentMode() {
        val runtime = ApplicationProvider.getApplicationContext<HomeApplication>().runtime
        // poll() returns the result only if the install has already completed; the !! fails the
        // test otherwise.
        val extension = runtime.webExtensionController.ensureBuiltIn("resource://android/assets/filter/", "mouse-filter@mouse.black").poll()!!
        val appearance = HomePageAppearance()
        val session = GeckoSession()
        appearance.bind(session, extension)

        val page = ContentScript("#112233", "#445566")
        // The third argument is true here and false for the frame below; this is the only
        // difference between how the page and the frame connect.
        val port = extension.connect("mouse_page_appearance", session, true, page)!!
        // The expected values are the hex colours with a full alpha byte added.
        assertEquals(HomePageAppearance.Colors(0xFF112233.toInt(), 0xFF445566.toInt()), appearance.colors(session))

        // A mode change drops the colours until the page answers the new config.
        appearance.setDark(true)
        // setDark sends a new config carrying dark = true, which the fake answers at once.
        assertEquals(true, page.received.last().getBoolean("dark"))
        assertEquals(HomePageAppearance.Colors(0xFF112233.toInt(), 0xFF445566.toInt()), appearance.colors(session))
        // A stale revision, a bad colour or an extra key is ignored.
        port.deliver(JSONObject().put("type", "page-appearance").put("revision", 0).put("top", "#000000").put("bottom", "#000000"))
        port.deliver(JSONObject().put("type", "page-appearance").put("revision", 1).put("top", "red").put("bottom", "#000000"))
        port.deliver(JSONObject().put("type", "page-appearance").put("revision", 1).put("top", "#000000").put("bottom", "#000000").put("x", 1))
        assertEquals(0xFF112233.toInt(), appearance.colors(session)!!.top)

        // A frame is not the page: its port is closed and the colours stay.
        val frame = ContentScript("#000000", "#000000")
        extension.connect("mouse_page_appearance", session, false, frame)
        assertEquals(listOf("close-page-appearance"), frame.received.map { it.getString("type") })
        assertEquals(0xFF112233.toInt(), appearance.colors(session)!!.top)
        // A new document forgets the colours.
        appearance.documentStarted(session)
        assertNull(appearance.colors(session))
        assertEquals("close-page-appearance", page.received.last().getString("type"))
    }
}
