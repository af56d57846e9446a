/*
 * A cancellable suggestion request whose execute suspends until text is returned.
 */
package black.mouse.home.search

internal interface SearchSuggestionCall {
	suspend fun execute(): String
	fun cancel()
}
