package black.mouse.home.flash

import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.lifecycleScope
import black.mouse.home.MainActivity
import black.mouse.home.enterHome
import black.mouse.home.identity.AccountProof
import black.mouse.home.identity.DeviceIdentity
import black.mouse.home.identity.HomeAccountRepository
import black.mouse.home.settle
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import standin.AccountServer

/** A Flash connection request from another account reaches the home screen's inbox and is declined. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeConnectionInboxTest {
    /** The other account's phone: its own files and preferences. */
    private class Phone(base: Context) : ContextWrapper(base) {
        /**
         * Returning itself means callers asking for the application context stay on this wrapper,
         * so the second phone's state stays separate.
         */
        override fun getApplicationContext(): Context = this
        /**
         * Subdirectories under the real files directory keep the second phone's stored data apart,
         * and mkdirs creates them on each call.
         */
        override fun getFilesDir() = File(baseContext.filesDir, "other-files").apply { mkdirs() }
        override fun getNoBackupFilesDir() = File(baseContext.filesDir, "other-nobackup").apply { mkdirs() }
        /**
         * The prefix keeps the second phone's preference files apart from the activity's own.
         */
        override fun getSharedPreferences(file: String, mode: Int) = baseContext.getSharedPreferences("other-$file", mode)
    }

    /**
     * The local server's origin and public key are handed to the app through the peers property.
     */
    private val server = AccountServer(File("src/main/assets/mouse-avatars/manifest.json"))
    private val password = "correct horse battery staple"

    init {
        // Entries are comma-separated, and each is a name followed by a space and its value.
        System.setProperty("black.mouse.home.peers", "${AccountProof.SERVER_ORIGIN} ${server.origin},${AccountProof.SERVER_PUBLIC_KEY} ${server.publicKey}")
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After fun stop() {
        server.stop()
        System.clearProperty("black.mouse.home.peers")
    }

    /**
     * Advances the main looper's clock by the given seconds, then lets Compose settle, so delayed
     * work on the main thread runs.
     */
    private fun later(seconds: Long) {
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS)
        compose.waitForIdle()
    }

    @Test
    fun aRequestFromAnotherAccountIsShownAndDeclined() {
        val activity = compose.activity
        compose.enterHome()
        // Sign-in runs in the activity's scope on the UI thread; settle then waits for the home
        // profile key to switch to the account.
        compose.runOnUiThread { activity.lifecycleScope.launch { activity.authenticate(null, "Yan", password.toCharArray()) } }
        compose.settle { activity.home.profileKey.startsWith("account-") }
        // Closes the panel only if one is showing after sign-in.
        if (compose.onAllNodesWithTag("panel_close").fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithTag("panel_close").performClick()
        val yan = activity.account.state.value.accountId!!

        // The other account finds Yan's phone once the inbox has announced it, and asks for files.
        val other = Phone(activity.applicationContext)
        val repository = HomeAccountRepository(other)
        val olga = runBlocking { repository.signUp("Olga", password.toCharArray()) }.accountId
        // commit writes synchronously, so the profile is in place before FlashAccounts is built on
        // this context.
        other.getSharedPreferences("mouse-home-preferences", Context.MODE_PRIVATE).edit().putString("profile", "account-$olga").commit()
        val accounts = FlashAccounts(other, repository, SignalClient())
        val phone = DeviceIdentity(activity).deviceId
        // The lookup lists the device only after the inbox has announced it. Each round advances
        // the looper one second, and on a miss it sleeps 2.1 s of real time before settle checks
        // again.
        compose.settle { later(1); runBlocking(Dispatchers.IO) { accounts.lookup(yan).toString().contains(phone) }.also { if (!it) Thread.sleep(2100) } }
        val request = runBlocking(Dispatchers.IO) {
            accounts.requestCreate(JSONObject().put("accountId", yan).put("deviceId", phone).put("purpose", "files").put("intent", "receive"))
        } as JSONObject

        // Each round advances the looper six seconds until the request dialog is showing.
        compose.settle { later(6); ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The negative button declines the request.
        compose.runOnUiThread { dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick() }
        // A list read while the other side's decision is posted may be refused as changed; it is read again.
        fun requests(list: String) = runBlocking(Dispatchers.IO) { runCatching { accounts.requests().getJSONArray(list) }.getOrNull() }
        var outgoing = requests("outgoing")
        // Polls until the outgoing list mentions a declined status; the last read is kept for the
        // assertion below.
        compose.settle { later(1); outgoing = requests("outgoing"); outgoing.toString().contains("\"declined\"") }
        // The first outgoing entry must be the request made above.
        assertEquals(request.getString("requestId"), outgoing!!.getJSONObject(0).getString("requestId"))

        // Yan's Flash page asks Olga's phone, once it is listening, for files.
        val olgaPhone = DeviceIdentity(other).deviceId
        // presence announces the second phone, so the account-devices ask below can find its
        // device.
        runBlocking(Dispatchers.IO) { accounts.presence() }
        // A FlashService built by Robolectric, opened with the signed-in account's profile key,
        // serves the Flash page's asks here.
        val flash = open(Robolectric.buildService(FlashService::class.java).create().get(), activity.home.profileKey)
        val found = flash.ask("account-devices", JSONObject().put("accountId", olga)) as JSONObject
        assertEquals(olgaPhone, found.getJSONArray("devices").getJSONObject(0).getString("deviceId"))
        val ask = JSONObject().put("accountId", olga).put("deviceId", olgaPhone).put("purpose", "files").put("intent", "receive")
        val asked = flash.ask("account-request-create", ask) as JSONObject
        // Waits until the second phone's incoming list names the first account's device.
        compose.settle { later(1); requests("incoming").toString().contains(phone) }

        // Yan withdraws the request and asks again: a new request goes out.
        flash.ask("account-request-cancel", JSONObject().put("requestId", asked.getString("requestId")))
        val again = flash.ask("account-request-create", ask) as JSONObject
        assertEquals("pending", again.getString("status"))
        // Cancel followed by create gives a fresh pending request with a new id rather than
        // reviving the withdrawn one.
        assertNotEquals(asked.getString("requestId"), again.getString("requestId"))
    }
}
