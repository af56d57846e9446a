/*
 * Drives HomeController through a launched MainActivity, covering sessions, windows, prompts,
 * previews, filtering, media, icons and permissions. Each test first reaches the home screen. It
 * then calls controller and home methods on the UI thread and checks what they leave behind.
 * GeckoSession delegates are called directly to play the page's part. Robolectric's shadows expose
 * the dialogs, started services and permission requests these calls produce.
 */
package black.mouse.home.engine

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission
import android.content.DialogInterface
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import black.mouse.home.MainActivity
import black.mouse.home.enterHome
import black.mouse.home.model.SearchEngines
import black.mouse.home.settle
import java.io.ByteArrayOutputStream
import java.io.File
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import standin.IconHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoResult
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AuthPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ButtonPrompt
import org.robolectric.Robolectric
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoicePrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse
import org.mozilla.geckoview.GeckoSession.PromptDelegate.TextPrompt
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import black.mouse.home.media.MediaPlaybackService
import org.mozilla.geckoview.MediaSession
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeControllerTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * These getters read through compose.activity on each use, so they always follow the activity
     * the rule currently holds.
     */
    private val activity get() = compose.activity
    private val controller get() = compose.activity.controller
    private val home get() = compose.activity.home

    /**
     * Every test starts on the home screen with the account ready and English chosen.
     */
    @Before fun start() = compose.enterHome()

    private fun submit(text: String) {
        // Both calls run in order on the main thread. waitForIdle then lets the navigation settle
        // before the caller checks the session.
        compose.runOnUiThread {
            controller.setAddressDraft(text)
            controller.submitAddress()
        }
        compose.waitForIdle()
    }

    @Test
    fun anAddressOpensInTheActiveWindowAndAQueryGoesToTheChosenEngine() {
        val window = home.activeWindowId
        submit("example.com/a")
        assertEquals("https://example.com/a", controller.activeSession?.uri)
        assertEquals(window, home.activeWindowId)
        // The page's location and title reach the home and its history.
        assertEquals("https://example.com/a", home.current?.url)
        // The title the home records is expected to equal the URL here.
        assertEquals("https://example.com/a", home.current?.title)
        assertEquals("https://example.com/a", home.history.first().url)

        compose.runOnUiThread { home.searchEngine = "duckduckgo" }
        submit("mouse cheese")
        // The expected URL comes from SearchEngines.searchUrl, so the test follows whatever form
        // that engine's query takes.
        assertEquals(SearchEngines.searchUrl("mouse cheese", "duckduckgo"), controller.activeSession?.uri)
    }

    @Test
    fun backNewWindowsSwitchingAndClosingPrivate() {
        submit("https://one.example/")
        submit("https://two.example/")
        // After two loads in one window, going back is reported as possible.
        assertTrue(controller.currentStatus.back)
        compose.runOnUiThread { controller.back() }
        assertEquals("https://one.example/", controller.activeSession?.uri)
        val first = home.activeWindowId
        val firstSession = controller.activeSession

        // With the second argument true a new session is made, as assertNotSame checks. select
        // then brings back the very same session object, not a copy.
        compose.runOnUiThread { controller.open("https://three.example/", true, false) }
        assertNotSame(firstSession, controller.activeSession)
        compose.runOnUiThread { controller.select(first) }
        assertSame(firstSession, controller.activeSession)

        // The third argument true opens the window in private mode. The home switches to private
        // mode, the session uses it, and the page is kept out of history.
        compose.runOnUiThread { controller.open("https://secret.example/", true, true) }
        compose.waitForIdle()
        assertTrue(home.privateMode)
        assertTrue(controller.activeSession!!.settings.usePrivateMode)
        assertTrue(home.history.none { it.url == "https://secret.example/" })
        // closePrivate leaves private mode and removes every private window.
        compose.runOnUiThread { controller.closePrivate() }
        assertFalse(home.privateMode)
        assertTrue(home.windows.none { it.privateMode })
    }

    @Test
    fun aPromptFromTheShownPageIsAnsweredAndOneFromAnOldDocumentIsDismissed() {
        submit("https://prompt.example/")
        val session = controller.activeSession!!
        var answer: GeckoResult<PromptResponse>? = null
        // The prompt's default value is Ann, and confirming without typing answers with it.
        val text = TextPrompt("t", null, "Name?", "Ann")
        compose.runOnUiThread { answer = session.promptDelegate!!.onTextPrompt(session, text) }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        compose.runOnUiThread { dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        compose.waitForIdle()
        // The answer is read with poll after waitForIdle, once the click has completed the result.
        assertEquals("Ann", answer!!.poll()!!.value)

        // A choice answers with the chosen entry's id; separators and disabled entries are not offered.
        val choice = ChoicePrompt("c", null, null, ChoicePrompt.Type.SINGLE, arrayOf(
            ChoicePrompt.Choice("red", "Red", null, false, false, false),
            ChoicePrompt.Choice("line", "", null, true, false, false),
            ChoicePrompt.Choice("gray", "Gray", null, false, true, false),
            ChoicePrompt.Choice("blue", "Blue", null, false, false, false),
        ))
        compose.runOnUiThread { answer = session.promptDelegate!!.onChoicePrompt(session, choice) }
        // The dialog offers only Red and Blue, since the separator and the disabled Gray are left
        // out. So item 1 is Blue.
        compose.runOnUiThread { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1) }
        compose.waitForIdle()
        assertEquals(listOf("blue"), (answer!!.poll()!!.value as Array<*>).toList())

        // The sign-in prompt masks the password as it is typed.
        val auth = AuthPrompt("a", null, "Sign in", AuthPrompt.AuthOptions("https://prompt.example/", "ann", null))
        compose.runOnUiThread { answer = session.promptDelegate!!.onAuthPrompt(session, auth) }
        val form = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Collects the dialog's EditText fields depth-first in view order. The second one is the
        // password field.
        fun edits(view: View): List<EditText> = (view as? EditText)?.let { listOf(it) }
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { edits(group.getChildAt(it)) } }.orEmpty()
        val fields = edits(form.window!!.decorView)
        assertTrue(fields[1].transformationMethod is PasswordTransformationMethod)
        // The user name ann comes from the prompt's options, so only the password is typed.
        compose.runOnUiThread { fields[1].setText("s3cret"); form.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        compose.waitForIdle()
        assertEquals(listOf("ann", "s3cret"), (answer!!.poll()!!.value as Array<*>).toList())

        val confirm = ButtonPrompt("b", null, "Leave?")
        compose.runOnUiThread { answer = session.promptDelegate!!.onButtonPrompt(session, confirm) }
        val stale = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Loading another page while the confirm dialog is open makes that prompt stale. Pressing
        // its OK afterwards gives a dismissed answer, not a confirmation.
        submit("https://prompt.example/next")
        compose.runOnUiThread { stale.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        compose.waitForIdle()
        assertTrue(answer!!.poll()!!.isDismissed)
    }

    @Test
    fun storedPreviewsComeBackForTheOverview() {
        submit("https://preview.example/")
        val key = HomePreviewKey.of(home.profileKey, home.current!!)!!
        // A 36 by 72 PNG is stored under the window's key. The width read back later shows that
        // this stored image itself was loaded.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(36, 72, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        assertTrue(controller.previewStore.write(key, png))
        compose.runOnUiThread { controller.refreshPreviewCards(this, listOf(key), false) }
        // settle keeps the main looper and test clock running until the preview for this window is
        // in place.
        compose.settle { controller.previews[key.window] != null }
        assertEquals(36, controller.previews[key.window]!!.width)
        // previewKeys records which key the shown bitmap came from.
        assertEquals(key, controller.previewKeys[key.window])
    }

    @Test
    fun theFilterFollowsTheProfileAndItsBlockingSetting() {
        val first = home.profileKey
        // The setting is followed by changed(), and the filter is expected off by the next idle.
        compose.runOnUiThread { home.blockAds = false; home.changed() }
        compose.waitForIdle()
        assertFalse(controller.filter.isEnabled)
        // A new guest profile has blocking on. Switching back to the first profile brings its off
        // setting back, so the setting belongs to each profile.
        compose.runOnUiThread { home.switchProfile(home.newGuest()) }
        compose.waitForIdle()
        assertTrue(controller.filter.isEnabled)
        compose.runOnUiThread { home.switchProfile(first) }
        compose.waitForIdle()
        assertFalse(controller.filter.isEnabled)
    }

    @Test
    fun thePagesMediaShowsAndPlaysAndPausesThroughTheService() {
        submit("https://music.example/")
        val session = controller.activeSession!!
        val media = MediaSession()
        // The delegate calls play the page's part in order: activation, play and pause features,
        // metadata, then playing.
        compose.runOnUiThread {
            val delegate = session.mediaSessionDelegate!!
            delegate.onActivated(session, media)
            delegate.onFeatures(session, media, MediaSession.Feature.PLAY or MediaSession.Feature.PAUSE)
            delegate.onMetadata(session, media, MediaSession.Metadata("Song", "Band", ""))
            delegate.onPlay(session, media)
        }
        compose.waitForIdle()
        val playing = controller.media.nowPlaying!!
        assertEquals("Song", playing.title)
        assertTrue(playing.playing)

        // While playing, the toggle asks the page's media session to pause. nowPlaying changes
        // only after the page reports the pause.
        compose.runOnUiThread { controller.media.togglePlayback(playing.sourceId) }
        assertEquals("pause", media.requests.last())
        compose.runOnUiThread { session.mediaSessionDelegate!!.onPause(session, media) }
        compose.waitForIdle()
        assertFalse(controller.media.nowPlaying!!.playing)

        compose.runOnUiThread { controller.media.togglePlayback(playing.sourceId) }
        assertEquals("play", media.requests.last())
        // Resuming starts MediaPlaybackService, and the test builds that service from the exact
        // intent the app sent.
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(MediaPlaybackService::class.java.name, started.component!!.className)
        // The notification reads in the app's language, English here.
        compose.runOnUiThread { session.mediaSessionDelegate!!.onPlay(session, media) }
        val service = Robolectric.buildService(MediaPlaybackService::class.java, started).create().startCommand(0, 1).get()
        // With the page playing, the notification offers a single action, Pause.
        assertEquals(listOf("Pause"), shadowOf(service).lastForegroundNotification.actions.map { it.title.toString() })
    }

    @Test
    fun aSiteIconIsFetchedFromItsHostOverHttps() {
        val folder = createTempDir()
        // favicon.ico holds PNG data 16 pixels wide, which the final width check expects back.
        File(folder, "favicon.ico").outputStream().use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val host = IconHost(folder)
        // The machine trusts the host's certificate, as a device trusts a site's authority.
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(host.trustStore) }
        val previous = HttpsURLConnection.getDefaultSSLSocketFactory()
        // HTTPS connections made through the default factory now trust the host's certificate. The
        // finally block restores the earlier factory and stops the host so later tests are
        // unaffected.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
        try {
            val page = "${host.origin}/page"
            submit(page)
            compose.runOnUiThread { controller.requestIcon(page) }
            // settle waits until iconForUrl returns the fetched icon for the page.
            compose.settle { controller.iconForUrl(page) != null }
            assertEquals(16, controller.iconForUrl(page)!!.width)
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous)
            host.stop()
        }
    }

    @Test
    fun pagePermissionsAreAskedForAndDecided() {
        submit("https://maps.example/")
        val session = controller.activeSession!!
        val delegate = session.permissionDelegate!!
        fun ask(permission: Int) = delegate.onContentPermissionRequest(session, ContentPermission("https://maps.example/", permission, false))
        // Inaudible autoplay is allowed and audible autoplay denied without asking.
        assertEquals(ContentPermission.VALUE_ALLOW, ask(GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE).poll())
        assertEquals(ContentPermission.VALUE_DENY, ask(GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE).poll())
        var location: GeckoResult<Int>? = null
        // Geolocation is asked on the UI thread because it opens a dialog, and the positive button
        // allows it.
        compose.runOnUiThread { location = ask(GeckoSession.PermissionDelegate.PERMISSION_GEOLOCATION) }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        compose.runOnUiThread { dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        compose.waitForIdle()
        assertEquals(ContentPermission.VALUE_ALLOW, location!!.poll())

        // Android's camera permission is asked for the page and granted by the user.
        var granted = false
        compose.runOnUiThread {
            // Only grant is overridden, and reaching it is the sign of success.
            delegate.onAndroidPermissionsRequest(session, arrayOf(Manifest.permission.CAMERA), object : GeckoSession.PermissionDelegate.Callback {
                override fun grant() { granted = true }
            })
        }
        compose.waitForIdle()
        // lastRequestedPermission holds the runtime request the activity made for the page. The
        // test grants it and delivers the result itself with the same request code.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        compose.runOnUiThread { activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)) }
        compose.waitForIdle()
        assertTrue(granted)
        // A permission outside camera, microphone and location is refused at once.
        var refused = false
        // This call is made off the UI thread and rejects before returning, so the flag is already
        // set for the assert.
        delegate.onAndroidPermissionsRequest(session, arrayOf(Manifest.permission.READ_CONTACTS), object : GeckoSession.PermissionDelegate.Callback {
            override fun reject() { refused = true }
        })
        assertTrue(refused)
    }
}
