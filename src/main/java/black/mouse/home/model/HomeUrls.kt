/*
 * Turns typed input into a browsable address and vets addresses before they are used or stored.
 * address maps input to START, to null for rejected input, to a normalized http(s) URL, or to a
 * search URL from SearchEngines. normalize rebuilds an http(s) URL from its raw parts with a
 * lowercased ASCII host and a checked port. origin and safeToRemember both start from normalize,
 * so anything it rejects has no origin and is never remembered.
 */
package black.mouse.home.model

import java.net.IDN
import java.net.URI
import java.net.URLDecoder

object HomeUrls {
    const val START = "mouse://start"
    /**
     * Matched case-insensitively against the start of the trimmed input; about:blank is handled
     * before this check, so it still maps to START.
     */
    private val blocked = Regex("(?i)^(javascript|data|file|content|chrome|resource|moz-extension|intent|about):")
    private val credential = Regex("(?i)^(access[_-]?token|refresh[_-]?token|id[_-]?token|token|bearer|password|passwd|secret|client[_-]?secret|authorization|auth[_-]?token|session[_-]?token|api[_-]?key|code[_-]?verifier|device[_-]?code|user[_-]?code|oauth[_-]?(token|verifier)|samlresponse|samlart|assertion|signature|sig|awsaccesskeyid|googleaccessid|x-amz-(credential|signature|security-token)|x-goog-(credential|signature))$")

    fun address(input: String, engine: String = "google"): String? {
        val value = input.trim().take(8_192)
        if (value.isBlank()) return START
        if (value == START || value == "about:blank") return START
        // Any control character below code 32, including tab and newline, rejects the whole input.
        if (value.any { it.code < 32 }) return null
        if (blocked.containsMatchIn(value)) return null
        if (value.startsWith("https://", true) ||
            value.startsWith("http://", true)) return normalize(value)
        // Looks like a bare host: try it as https before falling back to a search
        if (!value.contains(' ') && (value.substringBefore('/').contains('.') ||
                value.startsWith("localhost") || value.startsWith('['))) {
            // If the https guess fails to normalize, the input falls through to a search.
            normalize("https://$value")?.let { return it }
        }
        return SearchEngines.searchUrl(value, engine)
    }

    fun normalize(value: String): String? = try {
        val uri = URI(value)
        val scheme = uri.scheme?.lowercase()
        if (scheme !in setOf("https", "http") || uri.rawUserInfo != null) null
        else uri.rawAuthority?.takeIf { it.isNotBlank() }?.let { authority ->
            if ("@" in authority || "\\" in authority) return@let null
            val host: String
            val suffix: String
            if (authority.startsWith('[')) {
                val end = authority.indexOf(']')
                if (end < 0 || uri.host == null) return@let null
                host = authority.substring(0, end + 1).lowercase()
                // For "[::1]:8080" the host keeps its brackets as "[::1]" and the suffix is
                // ":8080".
                suffix = authority.substring(end + 1)
            } else if (authority.count { it == ':' } > 1) return@let null else {
                // IDN.toASCII turns Unicode labels into punycode and throws on labels that break
                // STD3 rules, which the catch turns into null; "Example.com:8080" gives host
                // "example.com" and suffix ":8080".
                host = IDN.toASCII(authority.substringBefore(':'), IDN.USE_STD3_ASCII_RULES).lowercase()
                suffix = authority.substring(authority.substringBefore(':').length)
            }
            if (host.isBlank()) return@let null
            // The suffix must be a colon followed by a port in 0..65535, so a bare trailing colon
            // is rejected.
            if (suffix.isNotEmpty() && (!suffix.startsWith(':') || suffix.drop(1).toIntOrNull()?.let { it in 0..65535 } != true)) return@let null
            val path = uri.rawPath.takeUnless { it.isNullOrBlank() } ?: "/"
            val query = uri.rawQuery?.let { "?$it" }.orEmpty()
            val fragment = uri.rawFragment?.let { "#$it" }.orEmpty()
            URI("$scheme://$host$suffix$path$query$fragment").toASCIIString()
        }
    } catch (_: Exception) { null }

    fun origin(value: String): String? = try {
        normalize(value)?.let { normalized ->
            val uri = URI(normalized)
            val default = if (uri.scheme == "https") 443 else 80
            "${uri.scheme}://${uri.host.lowercase()}${if (uri.port >= 0 && uri.port != default) ":${uri.port}" else ""}"
        }
    } catch (_: Exception) { null }

    /**
     * Falls back to the input itself when it has no host or fails to parse.
     */
    fun host(value: String): String = try { URI(value).host ?: value } catch (_: Exception) { value }

    // Rejects addresses carrying credentials or OAuth authorization responses in their parameters
    fun safeToRemember(value: String): Boolean {
        if (value == START) return true
        val uri = try { URI(value) } catch (_: Exception) { return false }
        if (origin(value) == null) return false

        // The part of the fragment after '?' covers hash-routed pages such as "#/cb?code=x", where
        // splitting the whole fragment would give the name "/cb?code".
        val raw = listOfNotNull(uri.rawQuery, uri.rawFragment, uri.rawFragment?.substringAfter('?', ""))
        val names = raw.flatMap { it.split('&') }.map { it.substringBefore('=') }
            .map { name -> runCatching { URLDecoder.decode(name, "UTF-8") }.getOrElse { name }.lowercase() }
        if (names.any(credential::matches) || "code" in names && names.any {
                it in setOf("state", "session_state", "iss", "client_id", "redirect_uri") }) return false
        // A lone code parameter blocks remembering only on auth-like paths, the fragment's route
        // included: "/oauth/callback?code=1" and "/app#/callback?code=1" are refused, while
        // "/search?code=1" is kept.
        return "code" !in names || listOfNotNull(uri.path, uri.fragment?.substringBefore('?'))
            .none(Regex("(?i)/(oauth2?|oidc|auth|authorize|authorization|callback|cb|login|signin)(/|$)")::containsMatchIn)
    }
}
