/*
 * Signs out and closes every panel, or shows the failure as a panel error. Either way, the busy
 * flag is cleared.
 */
package black.mouse.home.ui

import androidx.compose.runtime.MutableState
import black.mouse.home.MainActivity
import black.mouse.home.identity.HomeAccountRepository

internal class AccountPanelSignOut(
    private val activity: MainActivity,
    private val open: (HomePanel) -> Unit,
    private val error: MutableState<String>,
    private val working: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            activity.signOut()
            // Skipped when signOut throws, so the panel stays open.
            open(HomePanel.NONE)
        } catch (e: Exception) {
            error.value = HomeAccountRepository.userMessage(e)
        } finally {
            working.value = false
        }
    }
}
