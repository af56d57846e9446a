/*
 * The address bar's suggestions: queries the chosen engine's suggestion endpoint through an
 * OkHttp transport when the policy allows the text, and offers the navigation history.
 */
package black.mouse.home.search

import black.mouse.home.model.HomeState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class SearchSuggestions internal constructor(
    private val state: HomeState,
    private val transport: SearchSuggestionTransport,
) {
    constructor(state: HomeState) : this(state, OkHttpSuggestionTransport())

    /** Suggestions for query with the home's engine; none for private mode or ineligible text. */
    suspend fun suggest(query: String): List<String> {
        if (state.privateMode) return emptyList()
        val url = SearchSuggestionPolicy.requestUrl(state.searchEngine, query, state.language) ?: return emptyList()
        val call = transport.newCall(url)
        val engine = state.searchEngine
        return try {
            withContext(Dispatchers.IO) {
                withTimeoutOrNull(SearchSuggestionPolicy.TIMEOUT_MILLIS) { SearchSuggestionPolicy.parse(engine, call.execute(), query) }
            }.orEmpty()
        } catch (_: IOException) {
            emptyList()
        } finally {
            call.cancel()
        }
    }

    /** Addresses visited in this mode, newest first: history, or the open private windows. */
    fun navigationHistory(privateMode: Boolean, limit: Int): List<String> =
        if (privateMode) state.windows.filter { it.privateMode && it.url != "mouse://start" }.map { it.url }.distinct().take(limit)
        else state.history.map { it.url }.take(limit)
}

internal class OkHttpSuggestionTransport(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(SearchSuggestionPolicy.TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        .followRedirects(false)
        .build(),
) : SearchSuggestionTransport {
    override fun newCall(url: String): SearchSuggestionCall {
        val call = client.newCall(Request.Builder().url(url).header("Accept", "application/json").build())
        return object : SearchSuggestionCall {
            override suspend fun execute(): String = suspendCancellableCoroutine { continuation ->
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)

                    override fun onResponse(call: Call, response: Response) = response.use {
                        val body = it.body?.takeIf { _ -> it.isSuccessful }?.string()
                        if (body == null) continuation.resumeWithException(IOException("HTTP ${it.code}"))
                        else continuation.resume(body)
                    }
                })
            }

            override fun cancel() = call.cancel()
        }
    }
}
