/*
 * Checks the feed rules in isolation: a JSON feed built from defaults is parsed against a trust
 * record, then measured against an installed identity. Each refusal case changes one field and
 * expects the UpdateFailure code it produces. A second test remaps the feed and release origins
 * through the system property, which is cleared after every test.
 */
package black.mouse.home.update

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class UpdatePolicyTest {
    /**
     * 32 bytes in hex, the length of a SHA-256 digest.
     */
    private val signer = "ab".repeat(32)
    private val trust = UpdateTrust("black.mouse.home", signer, "https://feed.example/feed.json")
    /**
     * One step below the feed's default 666 and "6.0.66", so the default feed is a plain upgrade.
     */
    private val installed = InstalledUpdateIdentity("black.mouse.home", 665, "6.0.65", setOf(signer))

    @After fun clearSetting() { System.clearProperty("black.mouse.home.peers") }

    private fun feed(
        code: Long = 666, version: String = "6.0.66", applicationId: String = "black.mouse.home",
        url: String = "https://github.com/example-owner/example-releases/releases/download/mouse-home-android-v$version/Mouse-Home-$version-Android.apk",
        digest: String = "sha256:" + "cd".repeat(32),
    ) = """{"schema":1,"platform":"android","arch":"universal","applicationId":"$applicationId","versionCode":$code,
        "version":"$version","url":"$url","size":1000,"digest":"$digest","minSdk":26,"targetSdk":35,"signerSha256":"$signer"}"""

    /**
     * Gives the UpdateFailure code, or null when the block succeeds or throws anything else.
     */
    private fun refusal(block: () -> Unit): String? = (runCatching(block).exceptionOrNull() as? UpdateFailure)?.code

    @Test
    fun aGoodFeedIsAcceptedAndBadOnesAreRefusedWithTheirReason() {
        val candidate = UpdatePolicy.parse(feed(), trust)
        assertEquals(666L, candidate.code)
        assertEquals(null, refusal { UpdatePolicy.upgrade(candidate, installed, 35) })
        assertEquals("downgrade", refusal { UpdatePolicy.upgrade(UpdatePolicy.parse(feed(code = 664, version = "6.0.64"), trust), installed, 35) })
        // Code 666 is higher than 665, yet a lower version name is still refused, so both values
        // are compared.
        assertEquals("downgrade", refusal { UpdatePolicy.upgrade(UpdatePolicy.parse(feed(version = "6.0.64"), trust), installed, 35) })
        assertEquals("wrong_package", refusal { UpdatePolicy.parse(feed(applicationId = "black.mouse.other"), trust) })
        assertEquals("host_not_allowed", refusal { UpdatePolicy.parse(feed(url = "https://evil.example/Mouse-Home-6.0.66-Android.apk"), trust) })
        assertEquals("feed_invalid", refusal { UpdatePolicy.parse(feed(digest = "sha1:" + "cd".repeat(20)), trust) })
        // A two-part version name counts as a malformed feed, like a SHA-1 digest or trailing text
        // after the JSON.
        assertEquals("feed_invalid", refusal { UpdatePolicy.parse(feed(version = "6.0"), trust) })
        assertEquals("feed_invalid", refusal { UpdatePolicy.parse(feed() + "x", trust) })
        assertEquals("wrong_signer", refusal { UpdatePolicy.parse(feed(), trust.copy(signerSha256 = "ef".repeat(32))) })
    }

    @Test
    fun theFeedAndReleaseOriginsFollowTheSetting() {
        System.setProperty("black.mouse.home.peers", "${UpdatePolicy.FEED} http://127.0.0.1:9/feed.json," +
            "https://github.com/example-owner/example-releases/releases/download/ http://127.0.0.1:9/releases/")
        UpdatePolicy.feed("http://127.0.0.1:9/feed.json", trust.copy(feedUrl = "http://127.0.0.1:9/feed.json"))
        UpdatePolicy.parse(feed(url = "http://127.0.0.1:9/releases/mouse-home-android-v6.0.66/Mouse-Home-6.0.66-Android.apk"), trust)
        // Once remapped, the default feed URL itself is no longer an allowed host.
        assertEquals("host_not_allowed", refusal { UpdatePolicy.feed(UpdatePolicy.FEED, trust.copy(feedUrl = UpdatePolicy.FEED)) })
    }
}
