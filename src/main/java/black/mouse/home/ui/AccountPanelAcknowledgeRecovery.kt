/*
 * Acknowledges account recovery through the activity's account repository. A failure does not
 * propagate but is shown as the panel's error message.
 */
package black.mouse.home.ui

import androidx.compose.runtime.MutableState
import black.mouse.home.MainActivity
import black.mouse.home.identity.HomeAccountRepository

internal class AccountPanelAcknowledgeRecovery(
    private val activity: MainActivity,
    private val error: MutableState<String>
) {
    suspend operator fun invoke() {
        runCatching { activity.account.acknowledgeRecovery() }
            .onFailure { error.value = HomeAccountRepository.userMessage(it) }
    }
}
