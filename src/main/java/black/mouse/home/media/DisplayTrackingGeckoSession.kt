/*
 * A GeckoSession that remembers the display it has handed out, so a preview capture can reach the
 * session's current display until the display is released or the capture side clears it.
 */
package black.mouse.home.media

import org.mozilla.geckoview.GeckoDisplay
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSessionSettings

internal open class DisplayTrackingGeckoSession(settings: GeckoSessionSettings) : GeckoSession(settings) {
    private var display: GeckoDisplay? = null

    override fun acquireDisplay(): GeckoDisplay = super.acquireDisplay().also { display = it }

    override fun releaseDisplay(display: GeckoDisplay) {
        if (this.display === display) this.display = null
        super.releaseDisplay(display)
    }

    protected fun currentDisplayForCapture(): GeckoDisplay? = display

    protected fun clearDisplayForCapture() {
        display = null
    }
}
