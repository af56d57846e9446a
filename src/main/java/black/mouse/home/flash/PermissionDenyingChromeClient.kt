/*
 * Installed as a WebView chrome client; every callback except permission requests keeps the
 * WebChromeClient default.
 */
package black.mouse.home.flash

import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

/** Denies every permission request coming from the web content. */
internal class PermissionDenyingChromeClient : WebChromeClient() {
	override fun onPermissionRequest(request: PermissionRequest) {
		request.deny()
	}
}
