/*
 * Drives the updater end to end on Robolectric against a local feed server and the APK it builds.
 * Before each test, a system property points the feed, release root and signer at that server, the
 * installed app is given the served APK's signing info, and the updater is cancelled. Tests then
 * call the updater, poll its state phase through idle, and play the system by starting the service
 * that download asked for. They cover a full check, download and install handoff, and a cancel
 * that must survive a late service start and a held storage lock.
 */
package black.mouse.home.update

import android.app.Application
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import standin.UpdateFeedServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ApkArchiveReader::class])
class HomeUpdaterTest {
    companion object {
        private const val RELEASE_ROOT = "https://github.com/example-owner/example-releases/releases/download/"
        /**
         * Lazy in the companion, so one server serves every test in the class; its 666 is the
         * version code that the first test expects the candidate to carry.
         */
        val server by lazy {
            UpdateFeedServer(File("target/update-stand-in"), File("src/main/AndroidManifest.xml"), File("src/main/res"), 666, "6.0.66")
        }
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val state get() = HomeUpdater.state(app).value

    @Before
    fun installedAppSignedWithTheReleaseKey() {
        // Comma-separated pairs, each a default value and its replacement joined by a space: the
        // feed URL, the release root and the signer digest.
        System.setProperty("black.mouse.home.peers",
            "${UpdatePolicy.FEED} ${server.feedUrl()},$RELEASE_ROOT ${server.releaseRoot()},${UpdatePolicy.SIGNER} ${server.signerSha256}")
        val release = app.packageManager.getPackageArchiveInfo(server.apk.path, 0)!!
        // Gives the installed app the same signing info as the served APK, so the updater's signer
        // comparison sees the same key on both sides.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = release.signingInfo
        // Cancelling and waiting for "cancelled" puts every test at the same starting phase,
        // whatever the previous test left behind.
        HomeUpdater.cancel(app)
        idle { state.phase == "cancelled" }
    }

    private fun idle(until: () -> Boolean) {
        // Up to 1000 rounds of idling the main looper and sleeping 10 ms, so about ten seconds
        // before failing with the current state.
        repeat(1000) { if (until()) return; ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        error("timed out in $state")
    }

    /** Plays the system: starts the foreground service that download asked for. */
    private fun startRequestedService() {
        val intent = shadowOf(app).nextStartedService
        assertEquals(HomeUpdateService::class.java.name, intent.component!!.className)
        // The service is built with the very intent that download queued, so it sees the operation
        // that download asked for.
        Robolectric.buildService(HomeUpdateService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun anUpdateIsFoundDownloadedVerifiedAndHandedToTheSystemInstaller() {
        HomeUpdater.check(app)
        idle { state.phase == "available" }
        assertEquals(666L, state.candidate!!.code)
        HomeUpdater.download(app)
        idle { state.phase == "downloading" }
        startRequestedService()
        idle { state.phase == "ready" }
        // A finished download has exactly the served file's byte count.
        assertEquals(server.apk.length(), state.downloaded)

        // The device's system package installer.
        val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
        // Registers a system-flagged installer whose filter accepts VIEW of content URIs with the
        // APK MIME type, and allows installs, so install has somewhere to resolve to.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = installer.packageName
            applicationInfo = ApplicationInfo().apply { packageName = installer.packageName; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        shadowOf(app.packageManager).addActivityIfNotPresent(installer)
        shadowOf(app.packageManager).addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("content"); addDataType("application/vnd.android.package-archive")
        })
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        assertTrue(HomeUpdater.install(activity))
        // The installer activity may be started after install returns, so this waits for it to
        // appear.
        idle { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.android.packageinstaller", started.component!!.packageName)
        assertEquals("application/vnd.android.package-archive", started.type)
        // The installer must be granted read access to open the content URI it was handed.
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun aCancelledDownloadStopsAndKeepsTheCandidate() {
        HomeUpdater.check(app)
        idle { state.phase == "available" }
        HomeUpdater.download(app)
        idle { state.phase == "downloading" }
        HomeUpdater.cancel(app)
        idle { state.phase == "cancelled" }
        // The service that the system starts late refuses the stale operation.
        startRequestedService()
        ShadowLooper.idleMainLooper()
        assertEquals("cancelled", state.phase)
        assertEquals(666L, state.candidate!!.code)

        // The app comes back while another operation still holds the update files, and the user cancels.
        val controller = HomeUpdater::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(HomeUpdater) as HomeUpdater.Controller
        // Refresh and cancel both run while the lock is held; after unlocking, the phase must
        // still read "cancelled".
        runBlocking { controller.storage.lock() }
        HomeUpdater.refresh(app)
        HomeUpdater.cancel(app)
        controller.storage.unlock()
        ShadowLooper.idleMainLooper()
        assertEquals("cancelled", state.phase)
        // The earlier intent was consumed at the late start, so null here means no new service was
        // asked for.
        assertNull(shadowOf(app).nextStartedService)
    }
}
