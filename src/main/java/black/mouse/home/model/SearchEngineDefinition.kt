/*
 * Names a search engine and builds its search URL for a query.
 */
package black.mouse.home.model

import java.net.URLEncoder

/**
 * A search engine whose search URL is queryPrefix + encoded query + querySuffix.
 */
data class SearchEngineDefinition(
    val id: String,
    val name: String,
    val queryPrefix: String,
    val querySuffix: String = "",
) {
    fun searchUrl(query: String): String =
        queryPrefix + URLEncoder.encode(query, "UTF-8") + querySuffix
}
