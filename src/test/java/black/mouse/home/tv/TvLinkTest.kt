package black.mouse.home.tv

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import black.mouse.home.identity.SecureLocalStore
import black.mouse.tvlink.TvClient
import black.mouse.tvlink.TvEndpoint
import java.util.Collections
import kotlinx.coroutines.runBlocking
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
    private val events: MutableList<Map<String, Any?>> = Collections.synchronizedList(ArrayList())
    private val listener = object : TvClient.Listener {
        override fun onConnecting(pending: TvClient) = Unit
        override fun onEvent(event: Map<String, Any?>) { events += event }
    }

    @After fun stop() = tv.stop()

    @Test
    fun aFoundTvIsPairedWithApprovalThenCommandedAndForgotten() = runBlocking {
        val found = TvEndpoint(tv.deviceId, tv.name, "127.0.0.1", tv.port)
        val client = TvClient.connect(found, "Mouse Android", listener) { false }
        assertEquals(listOf("pairing", "ready"), events.map { it["type"] })
        val approved = client.endpoint
        assertTrue(approved.secret in tv.tokens)

        assertEquals(11L, client.command("a".repeat(32), "key", mapOf("key" to "volume_up"))["volume"])
        assertEquals(11L, tv.state["volume"])
        client.command("b".repeat(32), "pointer", mapOf("kind" to "move", "x" to 40, "y" to -20))
        assertEquals(540L to 330L, tv.state["x"] to tv.state["y"])
        client.close()

        // The saved pair reconnects without asking the TV's owner again.
        events.clear()
        val again = TvClient.connect(TvEndpoint.parseQr(approved.toQr()), "Mouse Android", listener) { false }
        assertEquals(listOf("ready"), events.map { it["type"] })
        again.revoke()
        assertTrue(tv.tokens.isEmpty())
        again.close()
    }

    @Test
    fun theTvsQrCodePairsAtOnceAndBadQrTextIsRefused() = runBlocking {
        val scanned = TvEndpoint.parseQr("mousetv:1?id=${tv.deviceId}&name=Living%20room%20TV&host=127.0.0.1&port=${tv.port}&secret=${tv.pairingCode}")
        TvClient.connect(scanned, "Mouse Android", listener) { false }.close()
        assertEquals(listOf("ready"), events.map { it["type"] })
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
        root.getJSONArray("pairs").put(JSONObject().put("deviceId", "broken").put("name", "Broken").put("endpoint", "not a qr"))
        secure.writeJson("pairs.json", root)
        assertEquals(listOf(tv.deviceId), store.read().map { it.deviceId })
        store.forget(tv.deviceId)
        assertEquals(emptyList<String>(), store.read().map { it.deviceId })
    }
}
