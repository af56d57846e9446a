/*
 * Wraps a plain callback as a Compose DisposableEffectResult that runs it on disposal.
 */
package black.mouse.home.ui

import androidx.compose.runtime.DisposableEffectResult

class AvatarDisposeEffect(
    private val onDisposeEffect: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() = onDisposeEffect()
}
