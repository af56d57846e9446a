/*
 * Wraps MainActivity.notify as a function value taking the message text.
 */
package black.mouse.home

internal class NotifyCallback(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(message: String) = activity.notify(message)
}
