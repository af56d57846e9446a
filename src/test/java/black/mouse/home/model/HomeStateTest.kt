/*
 * Builds HomeState on the application context and then builds it again to show what a restart
 * keeps. Theme, language, search engine, rooms, ordinary windows, history and bookmarks survive,
 * while private windows and private mode do not. The file also covers leaving private mode when
 * the last private window closes. It also covers recovery when home/<profileKey>.json under
 * filesDir cannot be parsed.
 */
package black.mouse.home.model

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeStateTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun roomsWindowsSitesAndSettingsSurviveARestart() {
        val home = HomeState(context)
        home.chooseTheme("dark")
        home.chooseLanguage("ru")
        home.searchEngine = "duckduckgo"
        // The padded name comes back as "Kitchen", so addRoom trims it before saving.
        home.addRoom("  Kitchen  ")
        val window = home.newWindow(url = "https://example.com/a")
        home.updateWindow(window.id) { it.copy(title = "A") }
        // Only the visited address goes to history; the bookmarked one appears only among
        // bookmarks.
        home.rememberVisit(home.current!!)
        home.bookmark("https://example.com/b", "B")
        home.newWindow(isPrivate = true, url = "https://private.example/")

        val again = HomeState(context)
        assertEquals("dark", again.theme)
        assertEquals("ru", again.language)
        assertEquals("duckduckgo", again.searchEngine)
        assertEquals(listOf("My Home", "Kitchen"), again.rooms.map { it.name })
        // Room ids, not just names, must match, so ids are stored rather than made again on load.
        assertEquals(home.rooms.map { it.id }, again.rooms.map { it.id })
        assertTrue(again.windows.any { it.id == window.id && it.url == "https://example.com/a" })
        // Private windows never reach the file, and a restart leaves private mode.
        assertTrue(again.windows.none { it.privateMode })
        assertFalse(again.privateMode)
        assertEquals(listOf("https://example.com/a"), again.history.map { it.url })
        assertEquals(listOf("https://example.com/b"), again.bookmarks.map { it.url })
    }

    @Test
    fun closingTheLastPrivateWindowEndsPrivateMode() {
        val home = HomeState(context)
        val ordinary = home.current!!
        val private = home.newWindow(isPrivate = true)
        assertTrue(home.privateMode)
        // While in private mode, only the private window is visible.
        assertEquals(listOf(private.id), home.visibleWindows.map { it.id })
        home.closeWindow(private.id)
        assertFalse(home.privateMode)
        // Closing it hands the active window back to the ordinary one that was open before.
        assertEquals(ordinary.id, home.activeWindowId)
    }

    @Test
    fun anUnreadableFileIsKeptAsideAndTheHomeIsRepaired() {
        val first = HomeState(context)
        val file = context.filesDir.resolve("home/${first.profileKey}.json")
        // Breaks the saved file so the next HomeState cannot parse it.
        file.writeText("{not json")
        val home = HomeState(context)
        assertEquals(1, home.rooms.size)
        assertEquals(1, home.windows.size)
        assertTrue(home.recoveryNotice != null)
        // The broken file is kept beside the new one under its name plus ".recovery-";
        // storageError stays null because the repair succeeded.
        assertTrue(file.parentFile!!.listFiles()!!.any { it.name.startsWith("${file.name}.recovery-") })
        assertNull(home.storageError)
    }
}
