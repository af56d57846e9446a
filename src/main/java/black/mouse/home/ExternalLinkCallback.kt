/*
 * Wraps MainActivity.externalLink as a function value taking the site string.
 */
package black.mouse.home

internal class ExternalLinkCallback(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(site: String) = activity.externalLink(site)
}
