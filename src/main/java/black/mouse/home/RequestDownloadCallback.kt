/*
 * Forwards a download response from a GeckoView session to MainActivity.requestDownload, so it can
 * be passed around as a function value.
 */
package black.mouse.home

import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.WebResponse

internal class RequestDownloadCallback(
    private val activity: MainActivity,
) : (GeckoSession, WebResponse) -> Unit {
    override fun invoke(session: GeckoSession, response: WebResponse) {
        activity.requestDownload(session, response)
    }
}
