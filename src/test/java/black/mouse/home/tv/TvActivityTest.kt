package black.mouse.home.tv

import android.Manifest
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import black.mouse.home.MainActivity
import black.mouse.home.enterHome
import black.mouse.tvlink.TvEndpoint
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import standin.BluetoothHidHost
import standin.MediaRendererStandIn
import standin.MouseTvStandIn

/** The TV screen as the home screen's menu opens it, over the page shown there. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TvActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Read from the rule's activity, so it is only usable once the rule has launched MainActivity.
     */
    private val app get() = compose.activity.application
    private val tv = MouseTvStandIn()

    @After fun stop() = tv.stop()

    /** The intent the menu's TV row starts, over the page at address. */
    private fun menuIntent(address: String = "https://example.com/film.mp4"): Intent {
        compose.enterHome()
        compose.onNodeWithTag("start_address").performTextInput(address)
        compose.onNodeWithTag("start_address").performImeAction()
        compose.onNodeWithTag("home_menu").performClick()
        compose.onNodeWithTag("menu_tv").performClick()
        // Robolectric records the requested start instead of running it, so each test launches the
        // returned intent itself.
        return shadowOf(compose.activity).nextStartedActivity
    }

    /**
     * Polls for up to 10 s, because pairing, commands and casting finish on other threads.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { condition() }

    /**
     * Reports whether a tagged node exists without failing the test when it does not.
     */
    private fun shows(tag: String) = runCatching { compose.onNodeWithTag(tag).assertExists() }.isSuccess

    /** The frame a camera gives when it looks at this text's QR code: one luminance byte a pixel. */
    private fun frame(text: String): Triple<ByteArray, Int, Int> {
        // Asks for a 400x400 matrix and then uses its actual width and height.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        // Row-major, one byte a pixel: a dark module is 0 and a light one is -1; with width 400,
        // index 401 is x 1, y 1.
        val pixels = ByteArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) 0 else -1 }
        return Triple(pixels, matrix.width, matrix.height)
    }

    @Test
    fun theTvsQrCodePairsThenKeysTouchpadAndForgetReachTheTv() {
        // Grants the camera and adds a back-facing camera "0", so scanning has a camera to use.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        val intent = menuIntent()
        // The intent carries the home's profileKey, the same key TvPairStore is opened with later.
        assertEquals(compose.activity.home.profileKey, intent.getStringExtra("profileKey"))
        val scenario = ActivityScenario.launch<TvActivity>(intent)
        compose.onNodeWithTag("tv_scan_qr").performClick()
        compose.waitForIdle()

        val (bad, width, height) = frame("https://not-a-tv.example/")
        // A QR code that is not a TV endpoint shows the invalid-QR message.
        scenario.onActivity { it.readQrFrame(bad, width, height) }
        compose.onNodeWithTag("tv_message").assertTextContains(app.getString(black.mouse.home.R.string.tv_invalid_qr))

        // Encodes the TV's id, name, loopback address, port and pairing code; reading it pairs the
        // phone, and the TV then holds one token.
        val code = TvEndpoint(tv.deviceId, tv.name, "127.0.0.1", tv.port, tv.pairingCode).toQr()
        val (good, w, h) = frame(code)
        scenario.onActivity { it.readQrFrame(good, w, h) }
        waitFor { tv.tokens.size == 1 && shows("tv_volume_up") }

        compose.onNodeWithTag("tv_volume_up").performClick()
        // One volume-up press must bring the TV's volume to 11.
        waitFor { tv.state["volume"] == 11L }
        compose.onNodeWithTag("tv_touchpad").performTouchInput { swipe(Offset(10f, 10f), Offset(200f, 10f), 300) }
        // A 190 px rightward swipe over 300 ms must push the TV's pointer x past 500.
        waitFor { (tv.state["x"] as Long) > 500L }
        compose.onNodeWithTag("tv_send_url").performScrollTo().performClick()
        // Send URL must deliver the page address the menu was opened over.
        waitFor { tv.state["url"] == "https://example.com/film.mp4" }

        compose.onNodeWithTag("tv_forget").performScrollTo().performClick()
        // Back to the unpaired screen once the TV has revoked the token and the pair is gone here.
        waitFor { tv.tokens.isEmpty() && shows("tv_scan_qr") }
        // After forget, this profile's pair store reads back empty.
        scenario.onActivity { assertEquals(emptyList<String>(), it.store.read()) }
        scenario.close()
    }

    @Test
    fun aTvFoundWithoutItsCodeAsksForApprovalOnTheTv() {
        val intent = menuIntent()
        val profile = compose.activity.home.profileKey
        // Pre-saves a pair whose endpoint has no pairing code, so the TV is listed and must
        // approve the request itself.
        TvPairStore(app, profile).save(TvPairStore.Pair(tv.deviceId, tv.name, TvEndpoint(tv.deviceId, tv.name, "127.0.0.1", tv.port)))
        val scenario = ActivityScenario.launch<TvActivity>(intent)
        waitFor { shows("tv_pair_${tv.deviceId}") }
        compose.onNodeWithTag("tv_pair_${tv.deviceId}").performClick()
        waitFor { shows("tv_volume") }
        // Approval must leave exactly one token on the TV.
        assertTrue(tv.tokens.size == 1)
        // The approved pair now carries the TV's token, under the home's profile.
        assertEquals(tv.tokens.single(), TvPairStore(app, profile).read().single().endpoint.secret)
        scenario.close()
    }

    /**
     * SSDP multicast does not reach the receiver stand-in here, so the screen's controller sends
     * its search to the stand-in's port on 127.0.0.1; the rest runs as on a LAN.
     */
    @Test
    fun thePagesMediaLinkPlaysOnAFoundReceiverAndAFailedSearchSaysWhy() {
        val renderer = MediaRendererStandIn()
        val loopback = InetAddress.getLoopbackAddress()
        // With lan false there are no networks, so a search has no LAN; allows admits only
        // loopback peers.
        fun scope(lan: Boolean) = object : DlnaController.NetworkScope {
            override fun networks() = if (lan) listOf(DlnaNetwork.Lan(loopback, NetworkInterface.getByInetAddress(loopback), 8)) else emptyList()
            override fun allows(peer: InetAddress, current: List<DlnaNetwork.Lan>) = peer.isLoopbackAddress
        }
        val scenario = ActivityScenario.launch<TvActivity>(menuIntent("https://media.example/film.mp4"))
        try {
            // Replaces the activity's controller before any search, so the search is sent to the
            // renderer's port on loopback.
            scenario.onActivity { it.dlna = DlnaController(InetSocketAddress(loopback, renderer.ssdpPort), scope(false)) }
            compose.onNodeWithTag("tv_receivers").performScrollTo().performClick()
            // With no network, the search fails with the same-network message.
            waitFor { runCatching { compose.onNodeWithTag("tv_message").assertTextEquals("Connect to the same local network as the TV") }.isSuccess }

            scenario.onActivity { it.dlna = DlnaController(InetSocketAddress(loopback, renderer.ssdpPort), scope(true)) }
            compose.onNodeWithTag("tv_receivers").performScrollTo().performClick()
            waitFor { runCatching { compose.onNodeWithText("Living room TV").assertExists() }.isSuccess }
            compose.onNodeWithText("Living room TV").performScrollTo().performClick()
            // Choosing the receiver sends three actions, so waiting for three means loading and
            // the status check are done.
            waitFor { renderer.actions.size == 3 }
            assertEquals(listOf("SetAVTransportURI", "Play", "GetTransportInfo"), renderer.actions)
            assertEquals("https://media.example/film.mp4", renderer.currentUri)
        } finally {
            // Runs even if an assertion fails, so the renderer's ports never outlive the test.
            scenario.close()
            renderer.stop()
        }
    }

    @Test
    @Config(shadows = [HidDeviceProfile::class])
    fun aBondedHostGetsKeysPointerAndMediaKeysAsReports() {
        // A bonded, named device on an enabled adapter, with an HID_DEVICE proxy made through
        // Robolectric; the host is wired into the shadow so profile calls reach it.
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Living room PC")
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device))
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, Shadow.newInstanceOf(BluetoothHidDevice::class.java))
        val host = BluetoothHidHost(device)
        HidDeviceProfile.host = host
        val scenario = ActivityScenario.launch<TvActivity>(menuIntent())

        // The first press asks Android for Bluetooth connections; the user allows them and presses again.
        compose.onNodeWithTag("tv_bluetooth").performScrollTo().performClick()
        // The first press requests only BLUETOOTH_CONNECT.
        scenario.onActivity { assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), shadowOf(it).lastRequestedPermission.requestedPermissions.toList()) }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        compose.onNodeWithTag("tv_bluetooth").performScrollTo().performClick()
        // Hosts are listed by index; host_0 is the single bonded device.
        waitFor { shows("tv_bluetooth_host_0") }
        compose.onNodeWithTag("tv_bluetooth_host_0").performScrollTo().performClick()
        waitFor { shows("tv_touchpad") }

        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithTag("tv_touchpad").performTouchInput { swipe(Offset(10f, 10f), Offset(60f, 10f), 200) }
        compose.onNodeWithText("play_pause").performClick()
        waitFor { "media up" in host.input }
        // OK sends key 40 and then its release, which the host logs as "key up".
        assertEquals(listOf("key 40", "key up"), host.input.take(2))
        // In "mouse 0 dx ...", the third token is the x delta, which must be positive after a
        // rightward swipe.
        assertTrue(host.input.any { it.startsWith("mouse 0 ") && it.split(' ')[2].toInt() > 0 })
        // play_pause sends usage 205 (0xCD, as in HidReportsTest) followed by its release.
        assertEquals(listOf("media 205", "media up"), host.input.takeLast(2))

        // Started again while the host is away, the user taps it twice, 6 s apart: the retry gets its own 12 s.
        host.answers = false
        // A fresh proxy for the restarted Bluetooth flow.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, Shadow.newInstanceOf(BluetoothHidDevice::class.java))
        compose.onNodeWithTag("tv_bluetooth").performScrollTo().performClick()
        waitFor { shows("tv_bluetooth_host_0") }
        compose.onNodeWithTag("tv_bluetooth_host_0").performScrollTo().performClick()
        // Tap at 0 s, retry at 6 s, check at 13 s: still connecting, because the retry's window
        // runs to 18 s, whereas keeping the first tap's timer would have failed at 12 s.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        compose.onNodeWithTag("tv_bluetooth_host_0").performScrollTo().performClick()
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS)
        compose.onNodeWithTag("tv_message").assertTextEquals("Bluetooth: connecting")
        // At 19 s the retry's 12 s have passed, so the state is failed.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        compose.onNodeWithTag("tv_message").assertTextEquals("Bluetooth: failed")
        scenario.close()
    }
}
