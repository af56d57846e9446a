/*
 * Cleanup for a disposable effect that clears the revealed login and empties rows, so no loaded
 * logins stay held in these states.
 */
package black.mouse.home.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import black.mouse.home.vault.SiteLogin

internal class PasswordsPanelDisposable(
    private val revealed: MutableState<SiteLogin?>,
    private val rows: MutableState<List<SiteLogin>>
) : DisposableEffectResult {
    override fun dispose() {
        revealed.value = null
        rows.value = emptyList()
    }
}
