/*
 * Decides which typed queries may be sent to a search engine's suggestion service, builds the
 * request URL for a supported engine, and turns the engine's reply into a short suggestion list.
 * eligibleQuery is the single gate. requestUrl applies it to the outgoing text, parse applies it
 * to the query echoed in the reply, and clean applies it to every suggestion. parse first checks
 * the reply with StrictJson and only then reads it with org.json. It expects an array whose first
 * element is the query and whose second element is the suggestion array.
 */
package black.mouse.home.search

import black.mouse.home.Peers

import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONTokener

@Suppress("TooManyFunctions")
internal object SearchSuggestionPolicy {
    /**
     * Most suggestions clean returns; also the starting capacity of its list.
     */
    const val LIMIT = 8
    /**
     * Upper bound on the trimmed length, in UTF-16 chars, that eligibleQuery accepts; the lower
     * bound is 2.
     */
    const val MAX_QUERY = 160
    /**
     * parse applies this both to the character count and to the UTF-8 byte count.
     */
    const val MAX_BYTES = 64 * 1024
    const val TIMEOUT_MILLIS = 3000L

    private data class Endpoint(
        val base: String,
        val query: String,
        val parameters: List<Pair<String, String>> = emptyList(),
    )

    /**
     * Keyed by the engine name callers pass. Fixed parameters come first in the URL, followed by
     * the parameter named in query.
     */
    private val endpoints = mapOf(
        "google" to Endpoint("https://www.google.com/complete/search", "q", listOf("client" to "firefox")),
        "bing" to Endpoint("https://www.bing.com/osjson.aspx", "query"),
        "duckduckgo" to Endpoint("https://ac.duckduckgo.com/ac/", "q", listOf("type" to "list")),
        "yandex" to Endpoint("https://suggest.yandex.ru/suggest-ff.cgi", "part"),
        "baidu" to Endpoint("https://www.baidu.com/su", "wd", listOf("ie" to "utf-8", "action" to "opensearch")),
        "naver" to Endpoint("https://ac.search.naver.com/nx/ac", "q", listOf("of" to "os", "ie" to "utf-8", "oe" to "utf-8")),
        "seznam" to Endpoint("https://suggest.seznam.cz/fulltext_ff", "phrase"),
        "coccoc" to Endpoint("https://coccoc.com/composer/autocomplete", "q", listOf("of" to "b")),
        "ecosia" to Endpoint("https://ac.ecosia.org/autocomplete", "q", listOf("type" to "list")),
        "brave" to Endpoint("https://search.brave.com/api/suggest", "q"),
        "yahoo" to Endpoint("https://search.yahoo.com/sugg/os", "command", listOf("output" to "fxjson", "fr" to "opensearch")),
    )
    /**
     * Covers C0 and C1 controls, DEL, zero-width and directional formatting characters, and the
     * invisible range from U+2060.
     */
    private val forbiddenControls = Regex("[\\x00-\\x1f\\x7f-\\x9f\\u200b-\\u200f\\u202a-\\u202e\\u2060-\\u206f]")
    /**
     * Matches any @, slash or backslash, a scheme separator, loopback host names, or a word ending
     * in a colon such as "mailto:".
     */
    private val addresses = Regex("[@\\\\/]|://|\\b(?:localhost|127\\.0\\.0\\.1)\\b|(?:^|\\s)[a-z][\\w+.-]*:", RegexOption.IGNORE_CASE)
    /**
     * Catches dotted names like "example.com", query fragments like "&id=", and any key=value
     * pair.
     */
    private val domains = Regex("(?:^|\\s|[('])[\\p{L}\\p{N}_-]+\\.[\\p{L}\\p{N}_-]+|[?&][\\w-]+=|[\\w-]+=[^\\s]+")
    private val secrets = Regex("\\b(?:password|passwd|authorization|bearer|access[_ -]?token|refresh[_ -]?token|api[_ -]?key|client[_ -]?secret|secret[_ -]?key)\\b", RegexOption.IGNORE_CASE)
    /**
     * Matches known key prefixes at a word start, or any run of 32 or more letters, digits,
     * underscores or hyphens.
     */
    private val keys = Regex("(?:^|\\s)(?:sk-|gh[pousr]_|github_pat_|AKIA)[\\w-]+|[\\p{L}\\p{N}_-]{32,}")
    private val token = Regex("\\b[\\p{L}\\p{N}_-]{20,}\\b")
    private val letter = Regex("\\p{L}")
    private val digit = Regex("\\d")

    val supportedEngines: Set<String> get() = endpoints.keys

    @Suppress("ReturnCount")
    fun eligibleQuery(value: String): Boolean {
        val query = value.trim()
        // Length is measured after trimming, so "a" fails and " ab " passes.
        if (query.length !in 2..MAX_QUERY || forbiddenControls.containsMatchIn(query)) return false
        // Reject unpaired surrogates.
        var index = 0
        // Every high surrogate must be followed by a low one, and a lone low surrogate fails.
        while (index < query.length) {
            val character = query[index++]
            if (character.isHighSurrogate()) {
                if (index == query.length || !query[index].isLowSurrogate()) return false
                index++
            } else if (character.isLowSurrogate()) {
                return false
            }
        }
        if (addresses.containsMatchIn(query) || domains.containsMatchIn(query) || secrets.containsMatchIn(query) ||
            keys.containsMatchIn(query)) return false
        // The digit need not sit inside the long token, so "abcdefghijklmnopqrstu 5" is rejected.
        if (token.containsMatchIn(query) && letter.containsMatchIn(query) && digit.containsMatchIn(query)) return false
        // At least one letter is required, so "12345" is rejected.
        return letter.containsMatchIn(query)
    }

    /**
     * Returns null for an unknown engine or ineligible text.
     */
    fun requestUrl(engine: String, value: String, locale: String): String? {
        val endpoint = endpoints[engine] ?: return null
        if (!eligibleQuery(value)) return null
        val parameters = endpoint.parameters +
            (endpoint.query to value.trim()) +
            if (engine == "google") listOf("hl" to if (locale == "en") "en" else "ru") else emptyList()
        // URLEncoder encodes form-style, so "cats dogs" becomes "query=cats+dogs" for an engine
        // whose query parameter is "query".
        return Peers.value(endpoint.base) + "?" + parameters.joinToString("&") { (key, text) ->
            "$key=${URLEncoder.encode(text, "UTF-8")}"
        }
    }

    fun clean(values: List<Any?>): List<String> {
        val output = ArrayList<String>(LIMIT)
        val seen = HashSet<String>()
        for (value in values) {
            val entry = value as? String ?: continue
            val text = entry.trim()
            // Deduplication ignores case through ROOT lowercasing, and the first spelling wins.
            // Rejected or duplicate entries do not count toward LIMIT.
            if (!eligibleQuery(text) || !seen.add(text.lowercase(Locale.ROOT))) continue
            output += text
            if (output.size == LIMIT) break
        }
        return output
    }

    @Suppress("TooGenericExceptionCaught")
    fun parse(engine: String, raw: String, query: String): List<String> {
        // The char check is a cheap shortcut. Each char encodes to at least one byte, so exceeding
        // the limit in chars means exceeding it in bytes.
        if (engine !in endpoints || !eligibleQuery(query) || raw.length > MAX_BYTES ||
            raw.toByteArray(Charsets.UTF_8).size > MAX_BYTES) return emptyList()
        // Every throw, including StrictJson's require and error failures, ends as an empty list.
        return try {
            StrictJson(raw).validate()
            val parsed = JSONTokener(raw).nextValue() as? JSONArray ?: return emptyList()
            // The reply must echo the trimmed query exactly, case included. A reply for any other
            // query yields nothing.
            if (parsed.opt(0) != query.trim()) return emptyList()
            val values = parsed.opt(1) as? JSONArray ?: return emptyList()
            clean(List(values.length()) { values.opt(it) })
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Recursive-descent checker with at as the cursor. It throws at the first deviation from
     * strict JSON and otherwise returns nothing.
     */
    private class StrictJson(private val text: String) {
        private var at = 0

        fun validate() {
            value(0)
            space()
            // Only whitespace may follow the single top-level value.
            require(at == text.length)
        }

        private fun space() { while (at < text.length && text[at] in " \t\r\n") at++ }

        private fun take(character: Char): Boolean {
            space()
            // The && short-circuit means the cursor advances only on a match.
            return at < text.length && text[at] == character && true.also { at++ }
        }

        private fun value(depth: Int) {
            // The root is depth 0 and each element is one deeper.
            require(depth <= MAX_DEPTH)
            space()
            require(at < text.length)
            when (text[at]) {
                '{' -> {
                    at++
                    if (!take('}')) {
                        // After a comma another key is required, so {"a":1,} fails. Arrays reject
                        // a trailing comma the same way.
                        do {
                            space(); string(); require(take(':')); value(depth + 1)
                        } while (take(','))
                        require(take('}'))
                    }
                }
                '[' -> { at++; if (!take(']')) { do value(depth + 1) while (take(',')); require(take(']')) } }
                '"' -> string()
                't' -> literal("true")
                'f' -> literal("false")
                'n' -> literal("null")
                else -> {
                    val match = NUMBER.find(text, at)
                    // The match must start at the cursor. "012" matches only "0", and the leftover
                    // "12" then fails in the caller.
                    require(match != null && match.range.first == at)
                    at = match.range.last + 1
                }
            }
        }

        private fun literal(value: String) {
            // Only the prefix is checked. "truex" fails afterwards because x is no separator.
            require(text.startsWith(value, at))
            at += value.length
        }

        private fun string() {
            require(at < text.length && text[at++] == '"')
            while (at < text.length) {
                val character = text[at++]
                when {
                    character == '"' -> return
                    // Raw characters below space are invalid inside JSON strings.
                    character < ' ' -> throw IllegalArgumentException("Failed requirement.")
                    character != '\\' -> Unit
                    // A backslash as the last character fails.
                    at >= text.length -> throw IllegalArgumentException("Failed requirement.")
                    else -> when (text[at++]) {
                        '"', '\\', '/', 'b', 'f', 'n', 'r', 't' -> Unit
                        'u' -> repeat(4) { require(at < text.length && text[at++].digitToIntOrNull(16) != null) }
                        else -> error("Invalid JSON string escape")
                    }
                }
            }
            // Reached when the text ends before a closing quote.
            error("Unterminated JSON string")
        }

        companion object {
            private const val MAX_DEPTH = 16
            private val NUMBER = Regex("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")
        }
    }
}
