/*
 * Builds a click handler that starts revealRow in the given scope. The handler returns at once
 * while the unlock prompt and the vault read run in the launched coroutine.
 */
package black.mouse.home.ui

import androidx.compose.runtime.MutableState
import black.mouse.home.MainActivity
import black.mouse.home.model.HomeState
import black.mouse.home.vault.LocalPasswordVault
import black.mouse.home.vault.SiteLogin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun revealRowAction(
    scope: CoroutineScope,
    activity: MainActivity,
    vault: LocalPasswordVault,
    state: HomeState,
    row: SiteLogin,
    revealed: MutableState<SiteLogin?>
): () -> Unit = {
    scope.launch {
        revealRow(
            activity = activity,
            vault = vault,
            state = state,
            row = row,
            revealed = revealed
        )
    }
}
