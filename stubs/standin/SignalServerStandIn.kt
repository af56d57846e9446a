/*
 * Stand-in for the Flash signal server, which can't be had here: a small replacement on
 * 127.0.0.1 doing the work SignalClient asks of it. A room has a host token, a one-use join token
 * that becomes the joining side's peer token, and an expiry; each side has its own ordered message
 * queue numbered by cursor; DELETE ends the room.
 */
package standin

import black.mouse.home.flash.Wire
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom

class SignalServerStandIn {
    private class Room(val hostToken: String, var joinToken: String?, val expiresAt: Long) {
        var peerToken: String? = null
        /** Messages waiting for each side, by the side that reads them. */
        val queues = mapOf("host" to ArrayList<Map<String, Any?>>(), "join" to ArrayList<Map<String, Any?>>())
        val cursors = mutableMapOf("host" to 0L, "join" to 0L)
    }

    private val random = SecureRandom()
    private val rooms = HashMap<String, Room>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/v1/rooms") { exchange -> answer(exchange) }
        start()
    }

    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    /** Random bytes in base64 that holds no '/' or '+', so room ids fit in a path. */
    private fun token(size: Int): String {
        while (true) {
            val value = Wire.b64(ByteArray(size).also(random::nextBytes))
            if (value.none { it == '/' || it == '+' }) return value
        }
    }

    private fun answer(exchange: HttpExchange) {
        val (status, reply) = synchronized(this) {
            runCatching { route(exchange) }.getOrElse { 400 to mapOf("error" to "bad_request") }
        }
        val bytes = Wire.bytes(Wire.json(reply))
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Pair<Int, Map<String, Any?>> {
        val now = System.currentTimeMillis()
        rooms.values.removeAll { it.expiresAt <= now }
        val path = exchange.requestURI.path.removePrefix("/v1/rooms").trim('/').split('/').filter { it.isNotEmpty() }
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val method = exchange.requestMethod
        if (path.isEmpty() && method == "POST") {
            val id = token(16)
            val room = Room(token(32), token(32), now + 30 * 60_000L)
            rooms[id] = room
            return 200 to mapOf("v" to 1, "roomId" to id, "hostToken" to room.hostToken, "joinToken" to room.joinToken, "expiresAt" to room.expiresAt)
        }
        val room = rooms[path.firstOrNull()] ?: return 404 to mapOf("error" to "no_room")
        if (path.getOrNull(1) == "join" && method == "POST") {
            if (bearer == null || bearer != room.joinToken) return 403 to mapOf("error" to "bad_token")
            room.joinToken = null
            room.peerToken = token(32)
            return 200 to mapOf("v" to 1, "roomId" to path[0], "role" to "join", "peerToken" to room.peerToken, "expiresAt" to room.expiresAt)
        }
        val role = when (bearer) {
            room.hostToken -> "host"
            room.peerToken -> "join"
            else -> return 403 to mapOf("error" to "bad_token")
        }
        val other = if (role == "host") "join" else "host"
        return when {
            path.size == 1 && method == "DELETE" -> { rooms.remove(path[0]); 200 to mapOf("v" to 1, "closed" to true) }
            path.getOrNull(1) == "messages" && method == "POST" -> {
                val envelope = Wire.`object`(Wire.parse(String(exchange.requestBody.readBytes(), Charsets.UTF_8), 160 * 1024)["envelope"])
                if (envelope["fromRole"] != role) return 403 to mapOf("error" to "wrong_side")
                val cursor = room.cursors.getValue(other) + 1
                room.cursors[other] = cursor
                room.queues.getValue(other) += mapOf("cursor" to cursor, "envelope" to envelope)
                200 to mapOf("v" to 1, "cursor" to cursor)
            }
            path.getOrNull(1) == "messages" && method == "GET" -> {
                val after = exchange.requestURI.query?.substringAfter("after=")?.toLongOrNull() ?: 0L
                val messages = room.queues.getValue(role).filter { (it["cursor"] as Long) > after }.take(128)
                val cursor = messages.lastOrNull()?.get("cursor") as Long? ?: after
                200 to mapOf("v" to 1, "messages" to messages, "cursor" to cursor, "peerJoined" to (room.peerToken != null), "expiresAt" to room.expiresAt)
            }
            else -> 404 to mapOf("error" to "not_found")
        }
    }
}
