/*
 * Draws one download row for a lazy list, picked by index from the list it holds. A finished
 * download shows a check icon and an unfinished one a download icon. Under the name sits a status
 * line, where an error message takes priority over the saved text or the kilobyte count. Finished
 * downloads with a uri get an open button, and finished Flash downloads also get a folder button;
 * both click actions are remembered across recompositions.
 */
package black.mouse.home.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import black.mouse.home.HomeDownload
import black.mouse.home.MainActivity
import black.mouse.home.model.HomeState

/**
 * Holds the list the row reads by index, plus the activity and state that the click actions need;
 * an index outside items makes the list access throw.
 */
class DownloadItemContent(
    private val items: List<HomeDownload>,
    private val activity: MainActivity,
    private val state: HomeState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val download = items[index]
            with(scope) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(if (download.complete) Icons.Outlined.CheckCircle else Icons.Outlined.Download, null)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(download.name, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // An error text, when present, replaces the progress or saved message, so
                        // a download that has an error and is also complete still shows its error.
                        val status = download.error
                            ?: if (download.complete) {
                                state.text("Сохранено на устройстве", "Saved on device")
                            } else {
                                "${download.written / 1024} KB"
                            }
                        // The colour follows the same null check on error as the status text
                        // above.
                        Text(
                            status,
                            color = if (download.error == null) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                            fontSize = 12.sp,
                        )
                        // Only a source equal to "Flash" exactly gets this label, the folder
                        // button and the test tags below.
                        if (download.source == "Flash") {
                            Text(
                                "Flash",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp,
                            )
                        }
                    }
                    // The open button needs both a finished download and a uri; a complete item
                    // without a uri shows no open button.
                    if (download.complete && download.uri != null) {
                        // Keyed on download, activity and state, so the same action object is
                        // reused across recompositions until one of them changes.
                        val openCurrentDownload: () -> Unit = remember(download, activity, state) {
                            DownloadsOpenAction(download, activity, state)
                        }
                        // The tag carries the transfer id and file id so tests can find the open
                        // button for one specific Flash file; other sources get a plain modifier.
                        val downloadOpenModifier = if (download.source == "Flash") {
                            Modifier.testTag(
                                "flash_download_open_${download.flashTransferId}_${download.flashFileId}",
                            )
                        } else {
                            Modifier
                        }
                        IconButton(
                            onClick = openCurrentDownload,
                            modifier = downloadOpenModifier,
                        ) {
                            DownloadsOpenInNewLabel(state)()
                        }
                    }
                    // Unlike the open button, this does not check the uri, so a finished Flash
                    // download shows a folder button even without one.
                    if (download.complete && download.source == "Flash") {
                        val openCurrentDownloadFolder: () -> Unit = remember(activity, download) {
                            DownloadsFlashAction(activity, download)
                        }
                        val downloadFolderModifier = Modifier.testTag(
                            "flash_download_folder_${download.flashTransferId}_${download.flashFileId}",
                        )
                        IconButton(
                            onClick = openCurrentDownloadFolder,
                            modifier = downloadFolderModifier,
                        ) {
                            DownloadsOpenFolderLabel(state)()
                        }
                    }
                }
            }
    }
}
