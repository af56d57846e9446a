/*
 * Stand-in for a Mouse TV (a device that can't be had here): it listens on 127.0.0.1, speaks the
 * TV link's line protocol, approves pairing (at once for the code its QR shows, after a "pairing"
 * event for a phone that only found it), and keeps the state its commands change: volume, mute,
 * the open URL, the pointer and the last key. Revoked tokens are refused afterwards.
 */
package standin

import black.mouse.home.flash.Wire
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections

class MouseTvStandIn(val deviceId: String = "living-room-tv", val name: String = "Living room TV") {
    val pairingCode: String = Wire.b64(java.security.SecureRandom().generateSeed(18)).replace('+', '-').replace('/', '_')
    /** Tokens of the phones the TV has approved and not revoked. */
    val tokens: MutableSet<String> = Collections.synchronizedSet(HashSet())
    val state: MutableMap<String, Any> = Collections.synchronizedMap(linkedMapOf<String, Any>("volume" to 10L, "muted" to false, "url" to "", "x" to 500L, "y" to 350L, "key" to ""))
    private val server = ServerSocket().apply { bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) }
    val port: Int get() = server.localPort

    init {
        Thread {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                Thread { serve(socket) }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true }.start()
    }

    fun stop() = server.close()

    private fun serve(socket: Socket) = socket.use {
        val input = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        val output = socket.getOutputStream()
        fun send(message: Map<String, Any?>) = synchronized(output) { output.write((Wire.json(message) + "\n").toByteArray()); output.flush() }
        val hello = Wire.parse(input.readLine() ?: return, 4096)
        if (hello["type"] != "hello") return
        val secret = hello["secret"] as? String
        val token = if (secret != null && secret in tokens) secret else {
            if (secret != pairingCode) send(mapOf("type" to "pairing"))
            Wire.b64(java.security.SecureRandom().generateSeed(24)).replace('+', '-').replace('/', '_').also { tokens += it }
        }
        send(mapOf("type" to "ready", "token" to token, "capabilities" to listOf("pointer", "keys", "url"), "state" to HashMap(state)))
        while (true) {
            val message = Wire.parse(input.readLine() ?: break, 65536)
            if (message["type"] != "command" || token !in tokens) break
            val fields = Wire.`object`(message["fields"])
            val ok = when (message["action"]) {
                "state" -> true
                "key" -> when (val key = fields["key"] as? String) {
                    "volume_up" -> { state["volume"] = minOf(100L, state["volume"] as Long + 1); state["key"] = key; true }
                    "volume_down" -> { state["volume"] = maxOf(0L, state["volume"] as Long - 1); state["key"] = key; true }
                    "mute" -> { state["muted"] = !(state["muted"] as Boolean); state["key"] = key; true }
                    null -> false
                    else -> { state["key"] = key; true }
                }
                "open_url" -> (fields["url"] as? String)?.takeIf { it.startsWith("https://") || it.startsWith("http://") }?.let { state["url"] = it; true } ?: false
                "pointer" -> {
                    if (fields["kind"] == "move") {
                        state["x"] = ((state["x"] as Long) + Wire.integer(fields["x"])).coerceIn(0L, 1000L)
                        state["y"] = ((state["y"] as Long) + Wire.integer(fields["y"])).coerceIn(0L, 700L)
                    }
                    state["key"] = "pointer:" + fields["kind"]
                    true
                }
                "revoke" -> { tokens -= token; true }
                else -> false
            }
            send(if (ok) mapOf("type" to "result", "id" to message["id"], "ok" to true, "result" to HashMap(state))
                else mapOf("type" to "result", "id" to message["id"], "ok" to false, "error" to "Unknown command"))
            if (ok && message["action"] != "state") send(mapOf("type" to "state", "state" to HashMap(state)))
        }
    }
}
