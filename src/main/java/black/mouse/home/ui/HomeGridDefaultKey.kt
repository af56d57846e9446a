/*
 * Gives null for every item, so lazy grids fall back to positional keys.
 */
package black.mouse.home.ui

/** Key function that yields null for every item. */
object HomeGridDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
