/*
 * Turns a per-avatar key function into an index-based one by looking up the avatar at that list
 * position.
 */
package black.mouse.home.ui

import black.mouse.home.identity.HomeAvatar

class AvatarPickerItemKey(
    private val key: (item: HomeAvatar) -> Any,
    private val items: List<HomeAvatar>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
