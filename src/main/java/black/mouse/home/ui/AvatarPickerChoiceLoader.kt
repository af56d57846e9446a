/*
 * Reads a profile's saved avatar choice against a catalog the picker has already loaded, so the
 * catalog isn't loaded a second time.
 */
package black.mouse.home.ui

import black.mouse.home.MainActivity
import black.mouse.home.identity.HomeAvatarCatalog
import black.mouse.home.identity.HomeAvatarChoice
import black.mouse.home.identity.HomeAvatarChoiceStore

internal class AvatarPickerChoiceLoader(
    private val activity: MainActivity,
    private val profile: String,
    private val loaded: HomeAvatarCatalog,
) {

    suspend operator fun invoke(): HomeAvatarChoice = HomeAvatarChoiceStore(activity, profile).read(loaded)
}
