/*
 * Captures query text with its focused, edited and enabled flags, compared structurally.
 */
package black.mouse.home.ui

internal data class SuggestionInput(
    val query: String,
    val focused: Boolean,
    val edited: Boolean,
    val enabled: Boolean,
)
