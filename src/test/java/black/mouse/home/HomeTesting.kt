package black.mouse.home

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.robolectric.shadows.ShadowLooper

typealias HomeRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Through the welcome in English, then past the avatar offer, to the home screen. */
fun HomeRule.enterHome() {
    onNodeWithTag("welcome_language_en").performClick()
    onNodeWithTag("welcome_continue").performClick()
    waitUntil(5_000) { activity.accountReady }
    // A new guest is offered an avatar first.
    waitUntil(5_000) { onAllNodesWithTag("panel_close").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag("panel_close").performClick()
    waitForIdle()
}

/** Runs the main looper until condition holds, for work that hops through Dispatchers.IO. */
fun HomeRule.settle(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        ShadowLooper.idleMainLooper()
        waitForIdle()
        Thread.sleep(20)
    }
}
