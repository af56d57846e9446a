/*
 * Stand-in for the search engines' suggestion endpoints, which can't be had here: an HTTP server on
 * 127.0.0.1 answering any path in the OpenSearch suggestion form [query, [suggestions]], with the
 * words of its list that start with the query it gets (matched without case, at most eight).
 */
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray

class SuggestionServer(private val words: List<String>) {
    /** The parameters that carry the query in the engines' suggestion URLs. */
    private val queryNames = setOf("q", "query", "part", "wd", "phrase", "command")
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&')
                .map { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
                .lastOrNull { it.first in queryNames }?.second
            val body = if (query == null) null else
                JSONArray().put(query).put(JSONArray(words.filter { it.startsWith(query.trim(), ignoreCase = true) }.take(8))).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/x-suggestions+json")
            exchange.sendResponseHeaders(if (body == null) 400 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    val origin = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)
}
