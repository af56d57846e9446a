/*
 * Connects a fake background script to the installed filter extension and checks
 * FilterController's settings traffic. Settings are sent with a revision, and a change completes
 * only when a ready message echoes that revision. A failed message or a missing connection
 * completes the change with IllegalStateException and changes the status text. Site exclusions are
 * stored by lowercase host and kept per profile.
 */
package black.mouse.home.filter

import androidx.test.core.app.ApplicationProvider
import black.mouse.home.HomeApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.WebExtension
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilterControllerTest {
    private val app = ApplicationProvider.getApplicationContext<HomeApplication>()

    /** Plays the filter extension's background script: acknowledges each settings revision. */
    private class Background : WebExtension.PortDelegate {
        val received = mutableListOf<JSONObject>()
        var acknowledge = true
        override fun onPortMessage(message: Any, port: WebExtension.Port) {
            message as JSONObject
            received += message
            // With acknowledge off, settings go unanswered, so a pending change stays open.
            if (acknowledge && message.getString("type") == "settings") {
                port.deliver(JSONObject().put("type", "ready").put("revision", message.getLong("revision")))
            }
        }
    }

    @Test
    fun settingsReachTheExtensionAndItsAcknowledgementCompletesThem() {
        val filters = app.filters
        val installed = filters.install(app.runtime)
        val background = Background()
        val extension = app.runtime.webExtensionController.get("mouse-filter@mouse.black")
        val port = extension.connect("mouse_filters", null, true, background)!!
        // The extension's hello comes first; the settings that follow are acknowledged inside the
        // fake, so accept below runs at once.
        port.deliver(JSONObject().put("type", "hello"))
        var done = false
        installed.accept({ done = true })
        assertTrue(done)
        // This is the status text for a running filter.
        assertEquals("Защита включена", filters.status())

        filters.setProfile("guest-00000000-0000-0000-0000-000000000001")
        var excluded = false
        // The URL's mixed-case host is sent lowercased and on its own, without the path.
        filters.setSiteExcluded("https://News.Example/a", true).accept({ excluded = true })
        assertTrue(excluded)
        val last = background.received.last { it.getString("type") == "settings" }
        assertEquals(listOf("news.example"), List(last.getJSONArray("hosts").length()) { last.getJSONArray("hosts").getString(it) })
        // The exclusion holds for the whole host, not just the URL given.
        assertTrue(filters.isSiteExcluded("https://news.example/other"))

        // Each profile keeps its own exclusions.
        filters.setProfile("account-7")
        assertFalse(filters.isSiteExcluded("https://news.example/"))
        filters.setEnabled(false)
        assertFalse(background.received.last().getBoolean("enabled"))
        filters.setPageInsets(10, 20, 360)
        assertEquals("page-insets", background.received.last().getString("type"))
    }

    @Test
    fun aSettingIsRefusedWhenTheExtensionIsNotConnectedOrFails() {
        val filters = app.filters
        var error: Throwable? = null
        // Before install there is no port, so the change fails at once.
        filters.setSiteExcluded("https://example.com/", true).accept({}, { error = it })
        assertTrue(error is IllegalStateException)

        filters.install(app.runtime)
        val background = Background().apply { acknowledge = false }
        val port = app.runtime.webExtensionController.get("mouse-filter@mouse.black")
            .connect("mouse_filters", null, true, background)!!
        var failed: Throwable? = null
        filters.setEnabled(true)
        filters.setSiteExcluded("https://example.com/", false).accept({}, { failed = it })
        // A failed message from the extension completes the waiting change with an error.
        port.deliver(JSONObject().put("type", "failed"))
        assertTrue(failed is IllegalStateException)
        // This is the status text for a filter that did not start.
        assertEquals("Защита не запустилась", filters.status())
    }
}
