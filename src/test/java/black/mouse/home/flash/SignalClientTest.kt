package black.mouse.home.flash

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.SignalServerStandIn

class SignalClientTest {
    private val server = SignalServerStandIn()
    private val host: SignalClient
    private val guest: SignalClient

    /**
     * Sets the origin override first and only then builds both clients.
     */
    init {
        System.setProperty("black.mouse.home.peers", "${SignalClient.ORIGIN} ${server.origin}")
        host = SignalClient()
        guest = SignalClient()
    }

    @After fun stop() {
        System.clearProperty("black.mouse.home.peers")
        server.stop()
    }

    /**
     * Builds a well-formed envelope with a fixed 16-byte attempt id and a 12-byte iv; all 32
     * ciphertext bytes equal seq, e.g. seq 2 gives 32 bytes of 2.
     */
    private fun envelope(room: Any?, role: String, seq: Long) = Wire.obj("v", 1L, "roomId", room, "attemptId", Wire.b64(ByteArray(16) { 1 }),
        "fromRole", role, "seq", seq, "iv", Wire.b64(ByteArray(12)), "ciphertext", Wire.b64(ByteArray(32) { seq.toByte() }))

    @Test
    fun sealedEnvelopesReachTheOtherSideInOrder() {
        val created = host.call(Wire.obj("operation", "create"))
        val joined = guest.call(Wire.obj("operation", "join", "broker", server.origin, "roomId", created["roomId"], "joinToken", created["joinToken"]))
        // The join token works once.
        assertTrue(runCatching { SignalClient().call(Wire.obj("operation", "join", "broker", server.origin, "roomId", created["roomId"], "joinToken", created["joinToken"])) }.isFailure)

        host.call(Wire.obj("operation", "send", "signalId", created["signalId"], "envelope", envelope(created["roomId"], "host", 1)))
        host.call(Wire.obj("operation", "send", "signalId", created["signalId"], "envelope", envelope(created["roomId"], "host", 2)))
        val polled = guest.call(Wire.obj("operation", "poll", "signalId", joined["signalId"], "after", 0L))
        // Messages come back in send order, read as each envelope's seq.
        assertEquals(listOf(1L, 2L), Wire.array(polled["messages"]).map { Wire.`object`(Wire.`object`(it)["envelope"])["seq"] })
        assertEquals(true, polled["peerJoined"])
        // Polling again after the returned cursor yields no new messages.
        assertEquals(0, Wire.array(guest.call(Wire.obj("operation", "poll", "signalId", joined["signalId"], "after", polled["cursor"]))["messages"]).size)

        // A side cannot speak as the other one.
        assertTrue(runCatching { guest.call(Wire.obj("operation", "send", "signalId", joined["signalId"], "envelope", envelope(created["roomId"], "host", 1))) }.isFailure)
        // Once the host closes the room, the guest's next poll is refused.
        assertEquals(true, host.call(Wire.obj("operation", "close", "signalId", created["signalId"]))["closed"])
        assertTrue(runCatching { guest.call(Wire.obj("operation", "poll", "signalId", joined["signalId"])) }.isFailure)
    }
}
