/*
 * Abstracts creating a SearchSuggestionCall from a suggestion request URL string.
 */
package black.mouse.home.search

internal fun interface SearchSuggestionTransport {
    fun newCall(url: String): SearchSuggestionCall
}
