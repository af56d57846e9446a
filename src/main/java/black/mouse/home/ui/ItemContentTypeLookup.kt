/*
 * Turns an index into contentType(items[index]), which may be null. An out-of-range index throws.
 */
package black.mouse.home.ui

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
