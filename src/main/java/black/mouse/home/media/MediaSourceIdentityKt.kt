/*
 * Builds the identity shown for a media source. Private mode always gives a fixed title and no
 * host. Otherwise the host is kept only for http or https URLs, lowercased and capped at 253
 * chars, and a malformed URL gives an empty host. A blank title falls back to the host, then to
 * "Mouse".
 */
@file:JvmName("MediaSourceIdentityKt")

package black.mouse.home.media

import java.net.URI
import java.util.Locale

internal fun mediaSourceIdentity(privateMode: Boolean, pageTitle: String, pageUrl: String): MediaSourceIdentity {
    if (privateMode) return MediaSourceIdentity("Mouse · Инкогнито", "")

    val host = runCatching {
        val uri = URI(pageUrl)
        if (uri.scheme?.lowercase(Locale.ROOT) in setOf("http", "https")) {
            uri.host.orEmpty().lowercase(Locale.ROOT).take(253)
        } else ""
    }.getOrDefault("")
    val title = mediaText(pageTitle).ifBlank { host.ifBlank { "Mouse" } }
    return MediaSourceIdentity(title, host)
}
