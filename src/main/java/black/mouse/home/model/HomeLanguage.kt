/*
 * Holds one interface language entry as read from the language catalog.
 */
package black.mouse.home.model

data class HomeLanguage(val code: String, val label: String, val english: String, val russian: String, val available: Boolean)
