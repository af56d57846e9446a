/*
 * An immutable record of an installed web app: its name, start URL and scope.
 */
package black.mouse.home.model

data class InstalledWebApp(
    val id: String,
    val name: String,
    val startUrl: String,
    val scope: String,
    val privateWindow: Boolean = false,
) {
    val origin: String get() = HomeUrls.origin(scope) ?: scope
}
