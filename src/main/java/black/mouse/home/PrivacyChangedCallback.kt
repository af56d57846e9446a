/*
 * Wraps MainActivity.privacyChanged as a no-argument function value for callbacks.
 */
package black.mouse.home

private class PrivacyChangedCallback(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.privacyChanged()
}
