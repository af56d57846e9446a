/*
 * Identifies a stored page preview by profile, window, URL and desktop mode, and exposes
 * previewSha forms of these values.
 */
package black.mouse.home.engine

import black.mouse.home.model.HomeUrls
import black.mouse.home.model.HomeWindow

/**
 * The private constructor means instances come only from of, which applies the checks below.
 */
data class HomePreviewKey private constructor(
    val profile: String,
    val window: String,
    val url: String,
    val desktop: Boolean
) {
    val profileHash: String
        get() = previewSha(profile.toByteArray())

    val windowHash: String
        get() = previewSha(window.toByteArray())

    /**
     * NUL separators keep field boundaries apart, so values split differently across fields
     * produce different input.
     */
    val digest: String
        get() = previewSha("$profile\u0000$window\u0000$url\u0000$desktop".toByteArray())

    companion object {
        fun of(profile: String, window: HomeWindow): HomePreviewKey? {
            // Returns null for private windows, profiles not shaped as guest- or account- ids, the
            // start page, overlong values, or URLs HomeUrls rejects.
            if (!profile.matches(Regex("(?:guest-[A-Za-z0-9-]+|account-[0-9]+)")) ||
                profile.length > 100 ||
                window.privateMode ||
                window.id.isEmpty() ||
                window.id.length > 256 ||
                window.url.length > 8192 ||
                window.url == "mouse://start" ||
                !HomeUrls.safeToRemember(window.url)
            ) return null
            return HomePreviewKey(profile, window.id, window.url, window.desktopMode)
        }
    }
}
