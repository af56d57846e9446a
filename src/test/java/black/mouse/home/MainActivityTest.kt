package black.mouse.home

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app as its host starts it: MainActivity launched by Robolectric, screens saved as PNGs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartWelcomesThenOpensAnAddress() {
        compose.onNodeWithTag("welcome_screen").assertExists()
        compose.screenshot("welcome")
        compose.enterHome()
        compose.screenshot("home")
        compose.onNodeWithTag("start_address").performTextInput("example.com")
        compose.onNodeWithTag("start_address").performImeAction()
        compose.waitForIdle()
        assertEquals("https://example.com/", compose.activity.controller.activeSession?.uri)
        compose.screenshot("page")
    }
}
