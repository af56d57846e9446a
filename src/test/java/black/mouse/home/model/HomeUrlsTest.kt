/*
 * Checks how HomeUrls turns typed text into an address, a search URL or null. It also reduces URLs
 * to origins without default ports. Last, it refuses to remember addresses whose query or hash
 * route carries credential-like parameters.
 */
package black.mouse.home.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeUrlsTest {
    @Test
    fun typedInputBecomesAnAddressOrASearch() {
        // Blank input gives the start page.
        assertEquals(HomeUrls.START, HomeUrls.address("  "))
        // A bare host gets https and a trailing slash, and its case is lowered.
        assertEquals("https://example.com/", HomeUrls.address("Example.COM"))
        assertEquals("http://example.com:8080/a?b=1", HomeUrls.address("http://example.com:8080/a?b=1"))
        assertEquals("https://duckduckgo.com/?q=mouse+home", HomeUrls.address("mouse home", "duckduckgo"))
        // An unknown engine name falls back to Google search.
        assertEquals("https://www.google.com/search?q=mouse", HomeUrls.address("mouse", "unknown"))
        assertNull(HomeUrls.address("javascript:alert(1)"))
        assertNull(HomeUrls.address("https://example.com/\tx"))
        // Userinfo in the authority, or a port above 65535, makes normalize return null.
        assertNull(HomeUrls.normalize("https://user@example.com/"))
        assertNull(HomeUrls.normalize("https://example.com:70000/"))
        // A non-ASCII host is converted to its ASCII punycode form.
        assertEquals("https://xn--e1afmkfd.xn--p1ai/", HomeUrls.normalize("https://пример.рф"))
    }

    @Test
    fun originsDropDefaultPorts() {
        assertEquals("https://example.com", HomeUrls.origin("https://EXAMPLE.com:443/x"))
        assertEquals("http://example.com:8080", HomeUrls.origin("http://example.com:8080/"))
        assertNull(HomeUrls.origin("ftp://example.com/"))
    }

    @Test
    fun addressesCarryingCredentialsAreNotRemembered() {
        // A "code" parameter on an ordinary search path is allowed, but the same parameter on a
        // callback path is not.
        assertTrue(HomeUrls.safeToRemember("https://example.com/search?q=x&code=1"))
        assertFalse(HomeUrls.safeToRemember("https://example.com/oauth/callback?code=1"))
        assertFalse(HomeUrls.safeToRemember("https://example.com/?access_token=abc"))
        // Percent-encoded parameter names are still recognised and refused.
        assertFalse(HomeUrls.safeToRemember("https://example.com/?Pass%77ord=x"))
        // Parameters inside a hash route are checked like the query.
        assertFalse(HomeUrls.safeToRemember("https://example.com/#/cb?code=1&state=2"))
        assertFalse(HomeUrls.safeToRemember("https://example.com/app#/callback?code=1"))
    }
}
