/*
 * Runs one sign-in or sign-up attempt from the account panel. It hands the typed password
 * characters to the activity and turns any failure into a panel error message.
 */
package black.mouse.home.ui

import androidx.compose.runtime.MutableState
import black.mouse.home.MainActivity
import black.mouse.home.identity.HomeAccountRepository

internal class AccountPanelAuthenticate(
    private val activity: MainActivity,
    private val registering: Boolean,
    private val number: Long?,
    private val chars: CharArray,
    private val name: MutableState<String>,
    private val error: MutableState<String>,
    private val working: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            val signInNumber = if (registering) null else number
            val signUpName = if (registering) name.value else null
            activity.authenticate(signInNumber, signUpName, chars)
        } catch (e: Exception) {
            error.value = HomeAccountRepository.userMessage(e)
        } finally {
            // Wipes the password buffer whether authentication succeeded or threw, and clears the
            // busy flag only after that.
            chars.fill('\u0000')
            working.value = false
        }
    }
}
