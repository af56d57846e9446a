/*
 * Exercises the local password vault on Robolectric: creating it from the account password,
 * saving, locking, and reopening by the same account id. Other tests cover unlocking with a
 * fingerprint through a shadowed BiometricPrompt, and answering a page's login fetch through the
 * GeckoView storage delegate. Suspending calls run either under runBlocking or, where the
 * biometric prompt needs the main looper, through onMain. That helper keeps idling the looper
 * until the coroutine completes.
 */
package black.mouse.home.vault

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class LocalPasswordVaultTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each call is passed copyOf, so whatever the vault does with the array it receives leaves
     * this password intact for later calls.
     */
    private val password = "correct horse battery".toCharArray()

    @Test
    fun loginsAreSavedLockedAndReadBackWithThePasswordOnly() = runBlocking {
        val vault = LocalPasswordVault(app, "account-42")
        vault.initialize()
        vault.initializeFromVerifiedAccountPassword(password.copyOf())
        assertTrue(vault.state.value.configured && vault.state.value.unlocked)
        vault.save(SiteLogin(origin = "https://example.com", username = "ann", password = "secret-1"))
        // The same user on the same site is overwritten, not repeated.
        vault.save(SiteLogin(origin = "https://example.com", username = "ann", password = "secret-2"))
        vault.lock()
        assertFalse(vault.state.value.unlocked)
        assertTrue(runCatching { vault.list() }.isFailure)

        // A second instance with the same account id reaches the data the first one stored.
        val reopened = LocalPasswordVault(app, "account-42")
        reopened.initialize()
        // A wrong password must fail and leave the vault locked.
        assertTrue(runCatching { reopened.unlock("wrong password here".toCharArray()) }.isFailure)
        assertFalse(reopened.state.value.unlocked)
        reopened.unlock(password.copyOf())
        val logins = reopened.list("https://example.com")
        assertEquals(listOf("ann"), logins.map { it.username })
        // The overwritten login reads back as "secret-2", and only one username was listed.
        assertEquals("secret-2", reopened.readForOrigin(logins.single().id, "https://example.com").password)
        reopened.remove(logins.single().id)
        assertEquals(0, reopened.list().size)
    }

    /** The fingerprint sensor: every prompt is answered at once by a recognised finger, with its crypto object. */
    @Implements(BiometricPrompt::class)
    class AcceptingFingerprint {
        /**
         * Answers at once on the caller's executor, handing back the same crypto object, so the
         * vault receives its cipher as if the user had authenticated.
         */
        @Implementation
        fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
            executor.execute { callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)) }
        }
    }

    /** Runs block on the main thread until it ends. */
    private fun <T> onMain(block: suspend () -> T): T {
        // MainScope dispatches to the main thread, which under Robolectric runs only while the
        // looper is idled. Polling runs about 500 × 10 ms before timing out, and getCompleted is
        // why the class opts in to the experimental coroutines API.
        val job = MainScope().async { block() }
        repeat(500) {
            if (job.isCompleted) return job.getCompleted()
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        error("timed out")
    }

    @Test
    @Config(shadows = [AcceptingFingerprint::class])
    fun theFingerprintUnlocksOnceEnabled() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Makes the availability check report that the device can authenticate, so the fingerprint
        // can be enabled.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val vault = LocalPasswordVault(app, "account-42")
        onMain {
            vault.initialize()
            vault.initializeFromVerifiedAccountPassword(password.copyOf())
            vault.save(SiteLogin(origin = "https://example.com", username = "ann", password = "secret"))
            vault.enableBiometrics(activity)
        }
        assertTrue(vault.state.value.biometricEnabled)
        vault.lock()
        onMain { vault.unlockWithBiometrics(activity) }
        assertTrue(vault.state.value.unlocked)
        assertEquals(1, onMain { vault.list() }.size)
    }

    @Test
    fun aPageLoginFetchIsAnsweredFromTheIndexWithoutPasswords() = runBlocking {
        val vault = LocalPasswordVault(app, "account-42")
        vault.initialize()
        vault.initializeFromVerifiedAccountPassword(password.copyOf())
        vault.save(SiteLogin(origin = "https://example.com", username = "ann", password = "secret"))
        vault.lock()

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val session = GeckoSession()
        var url = "https://example.com/login"
        // The page URL is read through a lambda, so reassigning url later changes what later
        // fetches see.
        val delegate = VaultLoginDelegate(activity, MainScope(), { vault }, { session }, { url }, { false }, { false })
        val result = delegate.storageDelegate.onLoginFetch("example.com")
        var entries: Array<org.mozilla.geckoview.Autocomplete.LoginEntry>? = null
        // The fetch completes asynchronously; each round idles the looper and then registers
        // accept, which runs at once once the result is done.
        repeat(50) { if (entries == null) { ShadowLooper.idleMainLooper(); Thread.sleep(20); result.accept({ entries = it }) } }
        assertEquals(listOf("ann"), entries!!.map { it.username })
        // The vault is locked, so entries come from its index with empty passwords.
        assertEquals(listOf(""), entries!!.map { it.password })
        // Another site, or a page that is not https, gets nothing.
        assertEquals(0, delegate.storageDelegate.onLoginFetch("other.example").poll()!!.size)
        url = "http://example.com/login"
        assertEquals(0, delegate.storageDelegate.onLoginFetch("example.com").poll()!!.size)
    }
}
