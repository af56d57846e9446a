/*
 * Maps any item, including null, to a null key.
 */
package black.mouse.home.ui

// Default item key: none.
internal object AvatarPickerItemKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
