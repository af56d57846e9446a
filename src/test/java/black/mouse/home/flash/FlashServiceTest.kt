/*
 * Opens FlashService for a stored guest profile and follows a transfer. While the transfer runs,
 * the service is in the foreground with a notification whose single action carries a pause to the
 * page through the runtime's content view. Ending the transfer takes the service out of the
 * foreground and stops it.
 */
package black.mouse.home.flash

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlashServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val profile = "guest-00000000-0000-0000-0000-000000000001"

    @Test
    fun anActiveTransferKeepsTheServiceInTheForegroundAndItsNotificationPausesThePage() {
        // The saved profile preference matches the profileKey given to open.
        app.getSharedPreferences("mouse-home-preferences", Context.MODE_PRIVATE).edit().putString("profile", profile).commit()
        val controller = Robolectric.buildService(FlashService::class.java).create()
        val service = controller.get()
        val runtime = service.open(Intent().putExtra("profileKey", profile))
        assertEquals(profile, runtime.profileKey)

        assertTrue(service.setTransferActive(true))
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        assertTrue(service.foreground)

        // The notification's pause action reaches the page through the runtime.
        val pause = shadowOf(notification!!.actions.single().actionIntent).savedIntent
        controller.withIntent(pause).startCommand(0, 2)
        // The pause shows up as JavaScript evaluated in the runtime's content view.
        assertTrue(shadowOf(runtime.content).lastEvaluatedJavascript.contains("mouse-flash-native-pause"))

        // With the transfer over, the service leaves the foreground and stops.
        service.setTransferActive(false)
        assertTrue(!service.foreground && shadowOf(service).isStoppedBySelf)
    }
}
