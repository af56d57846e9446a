/*
 * Deletes a login by its id, then increments refresh so anything observing it can reload. If
 * remove throws, refresh stays unchanged and error receives an unlock message.
 */
package black.mouse.home.ui

import androidx.compose.runtime.MutableState
import black.mouse.home.model.HomeState
import black.mouse.home.vault.LocalPasswordVault
import black.mouse.home.vault.SiteLogin

internal suspend fun removeRow(
    vault: LocalPasswordVault,
    row: SiteLogin,
    state: HomeState,
    refresh: MutableState<Int>,
    error: MutableState<String?>
) {
    try {
        vault.remove(row.id)
        refresh.value = refresh.value + 1
    } catch (e: Exception) {
        error.value = state.text("Сначала разблокируй пароли", "Unlock passwords first")
    }
}
