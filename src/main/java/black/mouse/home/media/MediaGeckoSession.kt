/*
 * Gates a Gecko session's active state through MediaVisibilityPolicy, so the session stays active
 * while media plays or is retained even when it is not visible. Every mutator is synchronized and
 * does nothing once the session is closed. close clears the capture display, closes the policy,
 * deactivates and then closes the session, so captureDisplay returns null afterwards.
 */
package black.mouse.home.media

import org.mozilla.geckoview.GeckoDisplay
import org.mozilla.geckoview.GeckoSessionSettings

internal class MediaGeckoSession(settings: GeckoSessionSettings) :
    DisplayTrackingGeckoSession(settings) {
    private val visibility = MediaVisibilityPolicy()
    /**
     * Raised by notePreviewDocumentStart, so a value saved earlier no longer matches once another
     * preview document has started.
     */
    internal var previewDocumentEpoch: Long = 0
        private set

    internal fun notePreviewDocumentStart() {
        previewDocumentEpoch++
    }

    @Synchronized
    internal fun captureDisplay(): GeckoDisplay? =
        currentDisplayForCapture()?.takeUnless { visibility.closed }

    @Synchronized
    override fun setActive(active: Boolean) {
        if (visibility.closed) return
        val effective = visibility.requestVisibility(active)
        super.setActive(effective)
    }

    @Synchronized
    fun retainMedia(playing: Boolean, retainingIntent: Boolean) {
        if (visibility.closed) return
        super.setActive(visibility.mediaState(playing, retainingIntent))
    }

    @Synchronized
    override fun close() {
        if (visibility.closed) return
        clearDisplayForCapture()
        visibility.close()
        super.setActive(false)
        super.close()
    }
}
