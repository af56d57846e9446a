/*
 * Fetches one target avatar's image bytes from the given catalog, with the activity as context,
 * and must be called from a coroutine.
 */
package black.mouse.home.ui

import black.mouse.home.MainActivity
import black.mouse.home.identity.HomeAvatar
import black.mouse.home.identity.HomeAvatarCatalog

internal class AvatarPickerImageReader(
    private val source: HomeAvatarCatalog,
    private val activity: MainActivity,
    private val target: HomeAvatar,
) {

    suspend operator fun invoke(): ByteArray = source.readImage(activity, target)
}
