/*
 * Creates a FlashDownloads for the profile on each call and returns its refreshed entries.
 */
package black.mouse.home

import black.mouse.home.flash.FlashDownloads

internal class FlashDownloadsLoader(
    private val activity: MainActivity,
    private val profile: String,
) {
    suspend fun load(): List<FlashDownloads.Entry> = FlashDownloads(activity, profile).refresh()
}
