/*
 * Checks that ids in the generated R class resolve to their named entries in this package's
 * resources, for a string, a drawable and a style.
 */
package black.mouse.home

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun fixedIdsFromRResolveToTheirResources() {
        val resources = ApplicationProvider.getApplicationContext<Application>().resources
        // The string id is pinned to a literal, so any change in how it is assigned fails here.
        assertEquals(0x7f0e00ab, R.string.tv_scanner_hint)
        assertEquals("black.mouse.home:string/tv_scanner_hint", resources.getResourceName(R.string.tv_scanner_hint))
        assertEquals("black.mouse.home:drawable/search_provider_yandex", resources.getResourceName(R.drawable.search_provider_yandex))
        assertEquals("black.mouse.home:style/HomeThemeDark", resources.getResourceName(R.style.HomeThemeDark))
    }
}
