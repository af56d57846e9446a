/*
 * Maps a grid index to the content type of the avatar at that index, and passes a null result
 * through unchanged.
 */
package black.mouse.home.ui

import black.mouse.home.identity.HomeAvatar

class AvatarPickerItemContentType(
    private val contentType: (item: HomeAvatar) -> Any?,
    private val items: List<HomeAvatar>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
