/*
 * Data class bundling engine, mode flags and owner token, compared by value.
 */
package black.mouse.home.search

internal data class SearchSuggestionContext(
	val engine: String,
	val privateMode: Boolean,
	val available: Boolean,
	val ownerToken: String,
)
