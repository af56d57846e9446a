/*
 * label joins the non-blank host and title with a dot, dropping a duplicate.
 */
package black.mouse.home.media

data class MediaSourceIdentity(val title: String, val host: String) {
    val label: String
        get() = listOf(host, title).filter { it.isNotBlank() }.distinct().joinToString(" · ")
}
