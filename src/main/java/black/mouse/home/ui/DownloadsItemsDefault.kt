/*
 * A shared function that ignores its argument and always returns null.
 */
package black.mouse.home.ui

private object DownloadsItemsDefault : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
