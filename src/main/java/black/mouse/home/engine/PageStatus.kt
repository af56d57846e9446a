/*
 * Snapshot of navigation, load progress, security and error text, defaulting to idle.
 */
package black.mouse.home.engine

data class PageStatus(
    val back: Boolean = false,
    val forward: Boolean = false,
    val progress: Int = 0,
    val loading: Boolean = false,
    val secure: Boolean = false,
    val error: String? = null,
)
