/*
 * Function that ignores its argument and always returns null.
 */
package black.mouse.home.ui

private object NullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
