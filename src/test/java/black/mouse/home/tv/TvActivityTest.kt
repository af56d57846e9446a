package black.mouse.home.tv

import android.Manifest
import android.app.Application
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import black.mouse.tvlink.TvEndpoint
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import standin.MouseTvStandIn

@RunWith(RobolectricTestRunner::class)
class TvActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tv = MouseTvStandIn()

    @After fun stop() = tv.stop()

    private fun launch(): ActivityScenario<TvActivity> = ActivityScenario.launch(
        Intent(app, TvActivity::class.java).putExtra("profileKey", "guest-1").putExtra("url", "https://example.com/film.mp4"))

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { condition() }

    /** The frame a camera gives when it looks at this text's QR code: one luminance byte a pixel. */
    private fun frame(text: String): Triple<ByteArray, Int, Int> {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        val pixels = ByteArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) 0 else -1 }
        return Triple(pixels, matrix.width, matrix.height)
    }

    @Test
    fun theTvsQrCodePairsThenKeysTouchpadAndForgetReachTheTv() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        val scenario = launch()
        compose.onNodeWithTag("tv_scan_qr").performClick()
        compose.waitForIdle()

        val (bad, width, height) = frame("https://not-a-tv.example/")
        scenario.onActivity { it.readQrFrame(bad, width, height) }
        compose.onNodeWithTag("tv_message").assertTextContains(app.getString(black.mouse.home.R.string.tv_invalid_qr))

        val code = TvEndpoint(tv.deviceId, tv.name, "127.0.0.1", tv.port, tv.pairingCode).toQr()
        val (good, w, h) = frame(code)
        scenario.onActivity { it.readQrFrame(good, w, h) }
        waitFor { tv.tokens.size == 1 && runCatching { compose.onNodeWithTag("tv_volume_up").assertExists() }.isSuccess }

        compose.onNodeWithTag("tv_volume_up").performClick()
        waitFor { tv.state["volume"] == 11L }
        compose.onNodeWithTag("tv_touchpad").performTouchInput { swipe(Offset(10f, 10f), Offset(200f, 10f), 300) }
        waitFor { (tv.state["x"] as Long) > 500L }
        compose.onNodeWithTag("tv_send_url").performScrollTo().performClick()
        waitFor { tv.state["url"] == "https://example.com/film.mp4" }

        compose.onNodeWithTag("tv_forget").performScrollTo().performClick()
        // Back to the unpaired screen once the TV has revoked the token and the pair is gone here.
        waitFor { tv.tokens.isEmpty() && runCatching { compose.onNodeWithTag("tv_scan_qr").assertExists() }.isSuccess }
        scenario.onActivity { assertEquals(emptyList<String>(), it.store.read()) }
        scenario.close()
    }

    @Test
    fun aTvFoundWithoutItsCodeAsksForApprovalOnTheTv() {
        TvPairStore(app, "guest-1").save(TvPairStore.Pair(tv.deviceId, tv.name, TvEndpoint(tv.deviceId, tv.name, "127.0.0.1", tv.port)))
        val scenario = launch()
        waitFor { runCatching { compose.onNodeWithTag("tv_pair_${tv.deviceId}").assertExists() }.isSuccess }
        compose.onNodeWithTag("tv_pair_${tv.deviceId}").performClick()
        waitFor { runCatching { compose.onNodeWithTag("tv_volume").assertExists() }.isSuccess }
        assertTrue(tv.tokens.size == 1)
        // The approved pair now carries the TV's token.
        assertEquals(tv.tokens.single(), TvPairStore(app, "guest-1").read().single().endpoint.secret)
        scenario.close()
    }
}
