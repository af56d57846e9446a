/*
 * Checks which typed queries may go to an engine for suggestions, and the request URL built for
 * each engine. It also checks strict parsing of the JSON reply, which keeps only strings tied to
 * the typed query.
 */
package black.mouse.home.search

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchSuggestionPolicyTest {
    @Test
    fun onlyPlainQueriesGoToTheEngine() {
        // Surrounding spaces are trimmed before judging; Cyrillic text with spaces is accepted.
        assertTrue(SearchSuggestionPolicy.eligibleQuery(" ab "))
        assertTrue(SearchSuggestionPolicy.eligibleQuery("как приготовить борщ"))
        // Each of these must be refused: a single letter, digits only, hosts and e-mail addresses,
        // URLs, secret-like words, a zero-width space, a lone surrogate and 161 characters.
        for (text in listOf("a", "12345", "example.com", "user@example.com", "http://x", "my password is",
                "sk-abcdef", "abcdefghijklmnopqrstu 5", "a\u200bb", "x".repeat(161), "a\uD800b")) {
            assertFalse(text, SearchSuggestionPolicy.eligibleQuery(text))
        }
        assertEquals(
            "https://www.google.com/complete/search?client=firefox&q=cats+dogs&hl=ru",
            SearchSuggestionPolicy.requestUrl("google", " cats dogs ", "ru"),
        )
        assertEquals("https://www.bing.com/osjson.aspx?query=cats", SearchSuggestionPolicy.requestUrl("bing", "cats", "en"))
        assertNull(SearchSuggestionPolicy.requestUrl("unknown", "cats", "en"))
        // Host-like text gets no URL even for a known engine.
        assertNull(SearchSuggestionPolicy.requestUrl("bing", "cats.example", "en"))
    }

    @Test
    fun repliesAreParsedStrictlyForTheTypedQuery() {
        assertEquals(
            listOf("cats", "Cats videos", "cats facts"),
            SearchSuggestionPolicy.parse("google", """["cats", ["cats", "Cats videos", "CATS", "cats facts", "cats.example", 5]]""", " cats "),
        )
        // Of 12 candidates only 8 are returned, so 8 is the cap.
        assertEquals(8, SearchSuggestionPolicy.parse("bing", """["c a", [${(1..12).joinToString { "\"c a $it\"" }}]]""", "c a").size)
        // A reply that echoes a different query yields nothing.
        assertEquals(emptyList<String>(), SearchSuggestionPolicy.parse("bing", """["dogs", ["dogs food"]]""", "cats"))
        // Trailing text after the JSON, or a trailing comma inside it, rejects the whole reply.
        assertEquals(emptyList<String>(), SearchSuggestionPolicy.parse("bing", """["cats", ["cats food"]] x""", "cats"))
        assertEquals(emptyList<String>(), SearchSuggestionPolicy.parse("bing", """["cats", ["cats food",]]""", "cats"))
    }
}
