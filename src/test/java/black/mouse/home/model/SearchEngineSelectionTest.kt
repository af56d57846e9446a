package black.mouse.home.model

import org.junit.Assert.assertEquals
import org.junit.Test

class SearchEngineSelectionTest {
    @Test
    fun onlySyncableEnginesTravelWithTheAccount() {
        val chosen = SearchEngineSelection.restore("google").choose("brave")
        // Brave stays on this device; the synced choice stays Google.
        assertEquals(SearchEngineSelection("brave", "google"), chosen)
        // A synced change to Bing leaves a local Brave alone but moves a local Yandex.
        assertEquals(SearchEngineSelection("brave", "bing"), chosen.applySchema1("bing"))
        assertEquals(SearchEngineSelection("bing", "bing"), chosen.choose("yandex").applySchema1("bing"))
        // Unknown engines fall back to Google; a saved sync engine survives a non-syncable choice.
        assertEquals(SearchEngineSelection("google", "google"), SearchEngineSelection.restore("Google"))
        assertEquals(SearchEngineSelection("ecosia", "duckduckgo"), SearchEngineSelection.restore("ecosia", "duckduckgo"))
        assertEquals("https://search.brave.com/search?q=a+b", SearchEngines.searchUrl("a b", chosen.engine))
    }
}
