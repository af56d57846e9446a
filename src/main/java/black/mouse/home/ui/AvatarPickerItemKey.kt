/*
 * Turns a per-avatar key function into an index-based one by looking up the avatar at that list
 * position. Its companion maps any item, including null, to a null key.
 */
package black.mouse.home.ui

import black.mouse.home.identity.HomeAvatar

class AvatarPickerItemKey(
    private val key: (item: HomeAvatar) -> Any,
    private val items: List<HomeAvatar>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])

    // Default item key: none.
    internal companion object Default : (Any?) -> Any? {

        override fun invoke(item: Any?): Any? = null
    }
}
