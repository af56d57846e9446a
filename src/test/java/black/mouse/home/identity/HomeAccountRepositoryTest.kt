package black.mouse.home.identity

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import black.mouse.home.model.HomeState
import black.mouse.home.sync.HomeConfigSync
import black.mouse.home.sync.HomeWorkspaceAdapter
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AccountServer

@RunWith(RobolectricTestRunner::class)
class HomeAccountRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = AccountServer(File("src/main/assets/mouse-avatars/manifest.json"))
    private val password = "correct horse battery staple"

    /** Another phone with the app: its own files, no-backup files and preferences. */
    private class Device(base: Context, private val name: String) : ContextWrapper(base) {
        /**
         * Returning itself means callers asking for the application context stay on this device.
         */
        override fun getApplicationContext(): Context = this
        override fun getFilesDir() = File(baseContext.filesDir, "$name-files").apply { mkdirs() }
        override fun getNoBackupFilesDir() = File(baseContext.filesDir, "$name-nobackup").apply { mkdirs() }
        override fun getSharedPreferences(file: String, mode: Int) = baseContext.getSharedPreferences("$name-$file", mode)
    }

    @Before fun pointAtTheStandIn() {
        System.setProperty("black.mouse.home.peers", "${AccountProof.SERVER_ORIGIN} ${server.origin},${AccountProof.SERVER_PUBLIC_KEY} ${server.publicKey}")
    }

    @After fun stop() {
        server.stop()
        System.clearProperty("black.mouse.home.peers")
    }

    @Test
    fun signUpSignOutAndSignInByNumber() = runBlocking {
        val account = HomeAccountRepository(app)
        val created = account.signUp("Ann", password.toCharArray())
        assertTrue(created.recoveryCode != null)
        assertEquals("authenticated", account.state.value.phase)
        // The stored certificate must verify against this device's id and carry the new account
        // id.
        assertEquals(created.accountId, AccountProof.verifyCertificate(account.certificate()!!, account.identity.deviceId).getLong("accountId"))
        account.acknowledgeRecovery()
        // The session survives a restart of the app.
        assertEquals(created.accountId, HomeAccountRepository(app).also { it.initialize() }.state.value.accountId)

        account.signOut()
        assertEquals("guest", account.state.value.phase)
        assertNull(account.certificate())
        // A wrong password fails with status 401 and leaves the state at guest.
        val wrong = runCatching { account.signIn(created.accountId, "a wrong password here".toCharArray()) }.exceptionOrNull()
        assertEquals(401, (wrong as AccountException).status)
        assertEquals("guest", account.state.value.phase)
        assertEquals("Ann", account.signIn(created.accountId, password.toCharArray()).name)
        // After sign-in, the local profile key is "account-" followed by the account id.
        assertEquals("account-${created.accountId}", account.state.value.localProfileKey)
    }

    @Test
    fun aChangeOnOneDeviceReachesTheOtherAndConcurrentChangesMerge() = runBlocking {
        val a = Device(app, "a")
        val b = Device(app, "b")
        val accountA = HomeAccountRepository(a)
        val id = accountA.signUp("Ann", password.toCharArray()).accountId
        val accountB = HomeAccountRepository(b).apply { signIn(id, password.toCharArray()) }
        // Both devices switch to the same account profile, so their syncs work on one shared
        // state.
        val homeA = HomeState(a).apply { switchProfile("account-$id") }
        val homeB = HomeState(b).apply { switchProfile("account-$id") }
        val syncA = HomeConfigSync(a, accountA, "account-$id")
        val syncB = HomeConfigSync(b, accountB, "account-$id")

        homeA.bookmark("https://first.example/", "First")
        // The first device uploads its export; the second syncs with apply set, and the adapter
        // writes the merged result into its home state.
        syncA.synchronize(HomeWorkspaceAdapter(homeA).export())
        HomeWorkspaceAdapter(homeB).apply(syncB.synchronize(HomeWorkspaceAdapter(homeB).export(), apply = true).merged)
        assertEquals(listOf("https://first.example/"), homeB.bookmarks.map { it.url })

        // Both change before either syncs again: the later one merges against its last base.
        homeA.bookmark("https://from-a.example/", "A")
        homeB.bookmark("https://from-b.example/", "B")
        syncA.synchronize(HomeWorkspaceAdapter(homeA).export())
        // The second device's base is its previous sync, so the merge keeps both new bookmarks
        // along with the first one.
        val merged = syncB.synchronize(HomeWorkspaceAdapter(homeB).export(), apply = true).merged
        HomeWorkspaceAdapter(homeB).apply(merged)
        assertEquals(setOf("https://first.example/", "https://from-a.example/", "https://from-b.example/"), homeB.bookmarks.map { it.url }.toSet())

        // A write from a stale revision is refused with 409.
        val stale = runCatching { accountA.request("PUT", "/sync", JSONObject().put("revision", 1).put("state", merged)) }.exceptionOrNull()
        assertEquals(409, (stale as AccountException).status)
    }

    @Test
    fun accountAvatarsLiveOnTheServerAndRarePresetsUnlockWithASecondDevice() = runBlocking {
        val catalog = HomeAvatarCatalog.load(app)
        val first = HomeAccountRepository(Device(app, "a"))
        val id = first.signUp("Ann", password.toCharArray()).accountId
        first.selectAvatarPreset(catalog.find("mouse-f01-anna")!!)
        // The profile read back from the server identifies as the chosen preset.
        assertEquals("mouse-f01-anna", catalog.identify(first.refreshProfile().avatar)!!.presetId)
        // With a single device the rarer presets are not earned, and choosing one fails with 403.
        assertTrue(!catalog.access(first.request("GET", "/avatars")).earned)
        val locked = runCatching { first.selectAvatarPreset(catalog.find("mouse-m10-lev")!!) }.exceptionOrNull()
        assertEquals(403, (locked as AccountException).status)

        // Signing in on a second device earns access, after which the locked preset can be chosen.
        HomeAccountRepository(Device(app, "b")).signIn(id, password.toCharArray())
        assertTrue(catalog.access(first.request("GET", "/avatars")).earned)
        first.selectAvatarPreset(catalog.find("mouse-m10-lev")!!)
        assertEquals("mouse-m10-lev", catalog.identify(first.state.value.avatar)!!.presetId)
    }
}
