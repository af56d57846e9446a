/*
 * Effect cleanup that reports saving as false, so the flag doesn't stay set after disposal.
 */
package black.mouse.home.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class AvatarPickerDisposable(
    private val reportSaving: State<(Boolean) -> Unit>,
) : DisposableEffectResult {

    override fun dispose() {
        reportSaving.value(false)
    }
}
