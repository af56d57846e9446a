/*
 * Saves the picked avatar: it confirms the image is readable, records the preset on the account
 * when signed in, then marks the profile's choice complete and calls done. Failures become a user
 * message, and the busy and saving flags are cleared on every exit.
 */
package black.mouse.home.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import black.mouse.home.MainActivity
import black.mouse.home.identity.AccountState
import black.mouse.home.identity.HomeAccountRepository
import black.mouse.home.identity.HomeAvatar
import black.mouse.home.identity.HomeAvatarCatalog
import black.mouse.home.identity.HomeAvatarChoiceStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.util.concurrent.CancellationException

internal class AvatarPickerSaveAction(
    private val activity: MainActivity,
    private val profile: String,
    private val target: HomeAvatar,
    private val source: HomeAvatarCatalog,
    private val done: () -> Unit,
    private val account: State<AccountState>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val reportSaving: State<(Boolean) -> Unit>,
) {

    suspend operator fun invoke() {
        try {
            // The image must be readable before the choice is saved.
            withContext(Dispatchers.IO) { source.readImage(activity, target) }
            check(canEditAvatar(activity, profile))
            if (account.value.phase == "authenticated") {
                activity.account.selectAvatarPreset(target)
            } else {
                // Signed-out users may only save non-rare avatars, so a rare one fails this check
                // and goes to the error path.
                check(!target.rare)
            }
            // Checked again after the account call, so the local save is skipped if editing is no
            // longer allowed.
            check(canEditAvatar(activity, profile))
            HomeAvatarChoiceStore(activity, profile).complete(
                source,
                target.presetId.takeIf { profile.startsWith("guest-") },
            )
            done()
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so it isn't shown to the user as an error.
            throw cause
        } catch (cause: Exception) {
            if (canEditAvatar(activity, profile)) error.value = HomeAccountRepository.userMessage(cause)
        } finally {
            busy.value = false
            reportSaving.value(false)
        }
    }
}
