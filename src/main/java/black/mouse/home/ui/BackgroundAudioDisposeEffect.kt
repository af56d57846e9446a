/*
 * Teardown for the background audio effect that only removes its lifecycle observer from the
 * activity, so lifecycle events stop reaching it.
 */
package black.mouse.home.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import black.mouse.home.MainActivity

internal class BackgroundAudioDisposeEffect(
    private val activity: MainActivity,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = activity.lifecycle.removeObserver(observer)
}
