/*
 * Loads the avatar catalog for the picker, with the activity as context.
 */
package black.mouse.home.ui

import black.mouse.home.MainActivity
import black.mouse.home.identity.HomeAvatarCatalog

internal class AvatarPickerCatalogLoader(
    private val activity: MainActivity,
) {

    suspend operator fun invoke(): HomeAvatarCatalog = HomeAvatarCatalog.load(activity)
}
