/*
 * Builds an intent that opens either a downloaded file or its folder, using a FlashDownloads made
 * for the item's profile key.
 */
package black.mouse.home

import android.content.Intent

import black.mouse.home.flash.FlashDownloads

internal suspend fun MainActivity.openFlashIntent(item: HomeDownload, folder: Boolean): Intent {
    val downloads = FlashDownloads(this, item.profileKey)
    return if (folder) downloads.folderIntent(item.flashTransferId, item.flashFileId)
    else downloads.fileIntent(item.flashTransferId, item.flashFileId)
}
