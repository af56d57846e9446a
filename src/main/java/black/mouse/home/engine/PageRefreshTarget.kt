/*
 * Pairs a GeckoSession with a Long document value as a refresh target.
 */
package black.mouse.home.engine

import org.mozilla.geckoview.GeckoSession

data class PageRefreshTarget(
    val session: GeckoSession,
    val document: Long,
)
