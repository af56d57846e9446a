/*
 * Bundles row strings with a string predicate. Data-class equality compares the lambda by
 * reference.
 */
package black.mouse.home.ui

data class SearchSuggestionChoices(
    val rows: List<String>,
    val accepts: (String) -> Boolean,
)
