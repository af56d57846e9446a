/*
 * Records the rows shown for a query together with the context that owns them.
 */
package black.mouse.home.ui

import black.mouse.home.search.SearchSuggestionContext

internal data class VisibleSuggestions(
    val query: String,
    val owner: SearchSuggestionContext,
    val rows: List<String>,
)
