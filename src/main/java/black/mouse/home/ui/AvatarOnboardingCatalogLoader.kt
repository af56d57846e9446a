/*
 * Gives onboarding the avatar catalog together with the profile's saved avatar choice.
 */
package black.mouse.home.ui

import black.mouse.home.MainActivity
import black.mouse.home.identity.HomeAvatarCatalog
import black.mouse.home.identity.HomeAvatarChoice
import black.mouse.home.identity.HomeAvatarChoiceStore

internal class AvatarOnboardingCatalogLoader(
    private val activity: MainActivity,
    private val profile: String,
) {

    suspend operator fun invoke(): Pair<HomeAvatarCatalog, HomeAvatarChoice> {
        val catalog = HomeAvatarCatalog.load(activity)
        // The choice is read against the catalog just loaded, so the catalog load has to come
        // first.
        return catalog to HomeAvatarChoiceStore(activity, profile).read(catalog)
    }
}
