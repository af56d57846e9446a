/*
 * Clears the session's find-in-page results when the effect is disposed, and does nothing if there
 * is no session.
 */
package black.mouse.home.ui

import androidx.compose.runtime.DisposableEffectResult

import org.mozilla.geckoview.GeckoSession

class FindPageDisposable(
    private val session: GeckoSession?,
) : DisposableEffectResult {
    override fun dispose() { session?.finder?.clear() }
}
