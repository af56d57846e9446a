/*
 * Maps a list index to its item's key; an index outside items throws.
 */
package black.mouse.home.ui

private class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
