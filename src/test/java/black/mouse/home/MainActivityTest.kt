/*
 * One test runs across the main screens: the welcome's language choice, entry to home, opening an
 * address, then the Flash and TV screens started from the home menu. The servers are created and
 * the peers property is set while the test object is built, before the compose rule launches
 * MainActivity. Both are undone after the test.
 */
package black.mouse.home

import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import black.mouse.home.flash.FlashActivity
import black.mouse.home.flash.FlashService
import org.robolectric.Shadows.shadowOf
import black.mouse.home.identity.AccountProof
import black.mouse.home.tv.TvActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.AccountServer
import standin.SignalServerStandIn
import standin.SuggestionServer

/**
 * The app as its host starts it: the stand-in servers run on 127.0.0.1, the peers setting points
 * the app at them, Robolectric launches MainActivity (then FlashActivity and TvActivity), and the
 * screens are saved under target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainActivityTest {
    /**
     * The account server is built from the avatar manifest in the app's own assets, the same file
     * the app ships.
     */
    private val accounts = AccountServer(File("src/main/assets/mouse-avatars/manifest.json"))
    private val signal = SignalServerStandIn()
    private val suggestions = SuggestionServer(listOf("mouse", "mouse home", "mouse trap"))

    init {
        System.setProperty("black.mouse.home.peers", listOf(
            "${AccountProof.SERVER_ORIGIN} ${accounts.origin}",
            "${AccountProof.SERVER_PUBLIC_KEY} ${accounts.publicKey}",
            "https://signal.example ${signal.origin}",
            "https://www.google.com/complete/search ${suggestions.origin}/complete/search",
        ).joinToString(","))
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After fun stop() {
        // Clearing the property keeps this run's origins out of later tests in the same JVM.
        accounts.stop(); signal.stop(); suggestions.stop()
        System.clearProperty("black.mouse.home.peers")
    }

    /**
     * The continue button's text, joined into one string, so the two languages can be compared
     * without fixing their wording.
     */
    private fun continueLabel() = compose.onNodeWithTag("welcome_continue", useUnmergedTree = false).fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString()

    @Test
    fun firstStartWelcomesThenOpensAnAddress() {
        compose.screenshot("welcome")
        compose.onNodeWithTag("welcome_language_ru").performClick()
        val russian = continueLabel()
        compose.onNodeWithTag("welcome_language_en").performClick()
        assertNotEquals(russian, continueLabel())
        // enterHome clicks English again, which is already chosen at this point.
        compose.enterHome()
        compose.screenshot("home")
        compose.onNodeWithTag("start_address").performTextInput("example.com")
        compose.onNodeWithTag("start_address").performImeAction()
        compose.waitForIdle()
        assertEquals("https://example.com/", compose.activity.controller.activeSession?.uri)
        compose.screenshot("page")

        // The Flash and TV screens start from the menu's intents; the system binds Flash's service.
        val service = Robolectric.buildService(FlashService::class.java).create().get()
        // Robolectric hands this binder to any bindService call for FlashService, so FlashActivity
        // can bind to the service object the test built.
        shadowOf(compose.activity.application).setComponentNameAndServiceForBindService(
            ComponentName(compose.activity, FlashService::class.java), service.onBind(Intent(compose.activity, FlashService::class.java)))
        compose.onNodeWithTag("home_menu").performClick()
        compose.onNodeWithTag("menu_flash").performClick()
        // The menu only records the started intent. The test then launches FlashActivity from that
        // same intent, extras included.
        val flash = shadowOf(compose.activity).nextStartedActivity
        // Flash takes the theme the home shows: light here, where the device is in light mode.
        assertEquals("light", flash.getStringExtra("theme"))
        Robolectric.buildActivity(FlashActivity::class.java, flash).setup()
        compose.onNodeWithTag("menu_tv").performClick()
        Robolectric.buildActivity(TvActivity::class.java, shadowOf(compose.activity).nextStartedActivity).setup()
    }
}
