/*
 * A dispose handler that makes the activity's controller release the preview cards held for
 * previewOwner, which may be null.
 */
package black.mouse.home.ui

import androidx.compose.runtime.DisposableEffectResult
import black.mouse.home.MainActivity

class HomePreviewDisposable(
    private val activity: MainActivity,
    private val previewOwner: Any?
) : DisposableEffectResult {
    override fun dispose() {
        activity.controller.releasePreviewCards(previewOwner)
    }
}
