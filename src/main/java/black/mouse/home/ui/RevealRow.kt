/*
 * Asks the activity to unlock passwords, then reads one saved login from the vault into revealed,
 * but only if the unlock succeeded and the context is still the same.
 */
package black.mouse.home.ui

import androidx.compose.runtime.MutableState
import black.mouse.home.MainActivity
import black.mouse.home.model.HomeState
import black.mouse.home.vault.LocalPasswordVault
import black.mouse.home.vault.SiteLogin

internal suspend fun revealRow(
    activity: MainActivity,
    vault: LocalPasswordVault,
    state: HomeState,
    row: SiteLogin,
    revealed: MutableState<SiteLogin?>
) {
    // If unlockPasswords returns false, revealed is left exactly as it was.
    if (!activity.unlockPasswords()) {
        return
    }
    // The vault may have been swapped or private mode enabled while unlocking.
    if (activity.vault !== vault || state.privateMode) {
        return
    }
    // runCatching turns any failure in readForOrigin into null, so revealed is cleared rather than
    // the error escaping the coroutine.
    val login = runCatching { vault.readForOrigin(row.id, row.origin) }.getOrNull()
    revealed.value = login
}
