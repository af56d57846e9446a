/*
 * The phone's link to a Mouse TV: one TCP connection carrying a JSON object per line. connect
 * says hello with the endpoint's secret; a TV that does not know it asks its owner to approve
 * (a "pairing" event) and answers "ready" with a token, which the client's endpoint then carries.
 * Commands are requests answered by a "result" with the same id; "state" events arrive as the TV
 * changes. A lost link is reported as a "disconnected" event and fails the waiting commands.
 */
package black.mouse.tvlink

import black.mouse.home.flash.Wire
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class TvClient private constructor(endpoint: TvEndpoint, private val socket: Socket, private val listener: Listener) {
    interface Listener {
        fun onConnecting(pending: TvClient)
        fun onEvent(event: Map<String, Any?>)
    }

    /** The endpoint, with the TV's token once the TV has approved this phone. */
    @Volatile var endpoint: TvEndpoint = endpoint
        private set
    private val ready = CompletableDeferred<Unit>()
    private val waiting = ConcurrentHashMap<String, CompletableDeferred<Map<String, Any>>>()
    private val output = socket.getOutputStream()
    @Volatile private var closed = false

    private fun write(message: Map<String, Any?>) = synchronized(output) {
        output.write((Wire.json(message) + "\n").toByteArray(Charsets.UTF_8))
        output.flush()
    }

    private fun read() {
        try {
            val input = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            while (true) {
                val line = input.readLine() ?: break
                val event = Wire.parse(line, 256 * 1024)
                when (event["type"]) {
                    "result" -> waiting.remove(Wire.string(event["id"], 64))?.let { result ->
                        if (event["ok"] == true) result.complete(Wire.`object`(event["result"]))
                        else result.completeExceptionally(IOException(event["error"] as? String ?: "TV refused the command"))
                    }
                    "ready" -> {
                        endpoint = endpoint.copy(secret = Wire.string(event["token"], 64))
                        ready.complete(Unit)
                        listener.onEvent(event)
                    }
                    else -> listener.onEvent(event)
                }
            }
        } catch (_: Exception) {
        }
        val lost = IOException("TV connection lost")
        ready.completeExceptionally(lost)
        waiting.values.forEach { it.completeExceptionally(lost) }
        waiting.clear()
        if (!closed) listener.onEvent(mapOf("type" to "disconnected"))
        close()
    }

    fun close() {
        closed = true
        runCatching { socket.close() }
    }

    /** Asks the TV to forget this phone's token. */
    suspend fun revoke() {
        command(UUID.randomUUID().toString().replace("-", ""), "revoke", emptyMap())
    }

    suspend fun command(id: String, action: String, fields: Map<String, Any>): Map<String, Any> = withContext(Dispatchers.IO) {
        val result = CompletableDeferred<Map<String, Any>>()
        check(waiting.putIfAbsent(id, result) == null)
        try {
            write(mapOf("type" to "command", "id" to id, "action" to action, "fields" to fields))
            withTimeout(10_000) { result.await() }
        } finally {
            waiting.remove(id)
        }
    }

    companion object {
        /** Connects and waits until the TV is ready, for at most two minutes of approval; cancelled ends the wait. */
        suspend fun connect(endpoint: TvEndpoint, clientName: String, listener: Listener, cancelled: () -> Boolean): TvClient =
            withContext(Dispatchers.IO) {
                val socket = Socket()
                socket.connect(InetSocketAddress(endpoint.host, endpoint.port), 5_000)
                val client = TvClient(endpoint, socket, listener)
                listener.onConnecting(client)
                Thread(client::read, "mouse-tv-link").apply { isDaemon = true }.start()
                try {
                    client.write(mapOf("type" to "hello", "client" to clientName, "secret" to endpoint.secret))
                    withTimeout(120_000) {
                        while (!client.ready.isCompleted) {
                            if (cancelled()) throw CancellationException("TV connection attempt ended")
                            delay(100)
                        }
                    }
                    client.ready.await()
                    client
                } catch (error: Throwable) {
                    client.close()
                    throw error
                }
            }
    }
}
