/*
 * Opens a finished download. Flash-sourced items go to the activity's own handler, and anything
 * else goes to an external viewer, with a localized hint to use the Files app if that fails.
 */
package black.mouse.home.ui

import android.content.Intent
import black.mouse.home.HomeDownload
import black.mouse.home.MainActivity
import black.mouse.home.model.HomeState

internal class DownloadsOpenAction(
    private val item: HomeDownload,
    private val activity: MainActivity,
    private val s: HomeState
) : () -> Unit {
    override fun invoke() {
        if (item.source == "Flash") {
            activity.openFlashDownload(item, false)
            return
        }
        try {
            // When the resolver knows no MIME type, the wildcard lets any viewer match.
            val type = activity.contentResolver.getType(item.uri) ?: "*/*"
            activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(item.uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: Exception) {
            activity.notify(
                s.text(
                    "Файл сохранён. Открой его через приложение «Файлы».",
                    "File saved. Open it from your Files app."
                )
            )
        }
    }
}
