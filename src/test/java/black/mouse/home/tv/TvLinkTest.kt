/*
 * Checks two parts of the TV link under Robolectric: a TvEndpoint must survive a trip through its
 * QR text while malformed texts are refused, and TvPairStore must keep reading good pairs when
 * another stored entry is corrupt. The tv object is made with each test instance and stopped after
 * each test. Its id, port and pairing code fill in the endpoints.
 */
package black.mouse.home.tv

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import black.mouse.home.identity.SecureLocalStore
import black.mouse.tvlink.TvEndpoint
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.MouseTvStandIn

@RunWith(RobolectricTestRunner::class)
class TvLinkTest {
    private val tv = MouseTvStandIn()

    @After fun stop() = tv.stop()

    @Test
    fun qrTextRoundTripsAndBadQrTextIsRefused() {
        val endpoint = TvEndpoint(tv.deviceId, "Living room TV & more", "127.0.0.1", tv.port, tv.pairingCode)
        assertEquals(endpoint, TvEndpoint.parseQr(endpoint.toQr()))
        // Each text differs from the accepted form in one way: another scheme, a non-local host,
        // port zero, an unknown extra parameter, or an id that contains an encoded space.
        for (bad in listOf("https://tv.example/", "mousetv:1?id=tv&name=TV&host=8.8.8.8&port=1", "mousetv:1?id=tv&name=TV&host=127.0.0.1&port=0",
                "mousetv:1?id=tv&name=TV&host=127.0.0.1&port=80&extra=1", "mousetv:1?id=t%20v&name=TV&host=127.0.0.1&port=80")) {
            assertTrue(bad, runCatching { TvEndpoint.parseQr(bad) }.isFailure)
        }
    }

    @Test
    fun oneBadStoredPairDoesNotLockOutTheOthers() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val store = TvPairStore(app, "guest-1")
        store.save(TvPairStore.Pair(tv.deviceId, tv.name, TvEndpoint(tv.deviceId, tv.name, "127.0.0.1", tv.port)))
        val secure = SecureLocalStore(app, "mouse-tv-pairs-v1:guest-1")
        val root = secure.readJson("pairs.json")!!
        // Writes the corrupt entry straight into the same secure store name and file that
        // TvPairStore uses, so save cannot reject it and read has to skip it.
        root.getJSONArray("pairs").put(JSONObject().put("deviceId", "broken").put("name", "Broken").put("endpoint", "not a qr"))
        secure.writeJson("pairs.json", root)
        assertEquals(listOf(tv.deviceId), store.read().map { it.deviceId })
        store.forget(tv.deviceId)
        assertEquals(emptyList<String>(), store.read().map { it.deviceId })
    }
}
