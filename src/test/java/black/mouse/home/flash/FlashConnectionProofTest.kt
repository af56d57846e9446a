/*
 * Checks FlashConnectionProof's rules for a connection request and for the transcript hashed for
 * its signature. A request either passes validate or throws, and its transcript ignores the
 * signature field.
 */
package black.mouse.home.flash

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlashConnectionProofTest {
    private val now = 1_000_000L

    /**
     * By default this is a valid files request: a send intent with an invite, expiring 300 000 ms
     * (5 minutes) after now.
     */
    private fun request(intent: String = "send", invite: Any? = "mouse-flash:invite", expiresAt: Long = now + 300_000) = JSONObject()
        .put("v", 1).put("requestId", "A".repeat(43)).put("purpose", "files").put("intent", intent)
        .put("fromCertificate", JSONObject().put("claims", JSONObject())).put("toAccountId", 7).put("toDeviceId", "a".repeat(32))
        .put("issuedAt", now).put("expiresAt", expiresAt).put("invite", invite ?: JSONObject.NULL).put("signature", "sig")

    @Test
    fun requestsAreCheckedAndHashedWithoutTheirSignature() {
        FlashConnectionProof.validate(request(), now = now)
        FlashConnectionProof.validate(request(intent = "receive", invite = null), now = now)
        // The signature is not part of what is signed, and a request never hashes like a response.
        assertEquals(FlashConnectionProof.transcript(request()), FlashConnectionProof.transcript(request().put("signature", "other")))
        // Any signed field, here the invite, changes the transcript.
        assertNotEquals(FlashConnectionProof.transcript(request()), FlashConnectionProof.transcript(request().put("invite", "other")))
        // Each of these is refused: an expiry 1 ms past 5 minutes, send without an invite, receive
        // with one, an unknown key, and a screen request asking to receive.
        for (bad in listOf(request(expiresAt = now + 300_001), request(invite = null), request(intent = "receive"),
                request().put("extra", 1), request().put("purpose", "screen").put("intent", "receive").put("invite", JSONObject.NULL))) {
            // The request's JSON is the failure message, naming which case passed.
            assertTrue(bad.toString(), runCatching { FlashConnectionProof.validate(bad, now = now) }.isFailure)
        }
    }
}
