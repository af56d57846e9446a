package black.mouse.home

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import java.io.File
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
        // Delays in the screen's effects run on the test clock.
        mainClock.advanceTimeBy(20)
        Thread.sleep(20)
    }
}

/** Draws every window (activity, sheets, dialogs) where the window manager would put it. */
fun HomeRule.screenshot(name: String) {
    waitForIdle()
    val decor = activity.window.decorView
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val global = Class.forName("android.view.WindowManagerGlobal")
    val views = global.getDeclaredField("mViews").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    for (root in ArrayList(views.get(global.getMethod("getInstance").invoke(null)) as List<View>)) {
        if (root.width == 0 || root.height == 0) continue
        val params = root.layoutParams as? WindowManager.LayoutParams
        if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
        val frame = Rect()
        Gravity.apply(params?.gravity ?: (Gravity.TOP or Gravity.START), root.width, root.height, Rect(0, 0, decor.width, decor.height), params?.x ?: 0, params?.y ?: 0, frame)
        canvas.save()
        canvas.translate(frame.left.toFloat(), frame.top.toFloat())
        root.draw(canvas)
        canvas.restore()
    }
    File("target/screenshots").mkdirs()
    File("target/screenshots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
