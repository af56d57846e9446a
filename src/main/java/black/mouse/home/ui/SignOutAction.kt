/*
 * Coroutine block that signs the user out through the activity.
 */
package black.mouse.home.ui

import black.mouse.home.MainActivity
import black.mouse.home.identity.HomeAccountRepository
import kotlinx.coroutines.CoroutineScope

private class SignOutAction(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            activity.signOut()
        } catch (exception: Exception) {
            // Any Exception from sign-out is turned into a user-facing message and shown, not
            // rethrown.
            activity.notify(HomeAccountRepository.userMessage(exception))
        }
    }
}
