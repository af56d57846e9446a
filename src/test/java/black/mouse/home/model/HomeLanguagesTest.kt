/*
 * Checks that the catalog marks only English and Russian as available, and that the initial
 * language follows the system locale when the saved code is unavailable or null, falling back to
 * English.
 */
package black.mouse.home.model

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeLanguagesTest {
    @Test
    fun catalogOffersRussianAndEnglish() {
        val catalog = HomeLanguages.catalog(ApplicationProvider.getApplicationContext<Application>())
        assertEquals(setOf("en", "ru"), catalog.filter { it.available }.map { it.code }.toSet())
        assertEquals("ru", HomeLanguages.initial("de", Locale("ru")))
        assertEquals("en", HomeLanguages.initial(null, Locale.GERMAN))
    }
}
