/*
 * Holds the progress, outcome and origin of one download, with defaults for a new entry that has
 * no progress yet.
 */
package black.mouse.home

import android.net.Uri
import java.util.UUID

data class HomeDownload(
    val name: String,
    val written: Long = 0L,
    val complete: Boolean = false,
    val error: String? = null,
    val uri: Uri? = null,
    val profileKey: String = "",
    val privateMode: Boolean = false,
    val privateSessionId: String? = null,
    val source: String = "browser",
    val flashTransferId: String? = null,
    val flashFileId: String? = null,
    val id: String = UUID.randomUUID().toString(),
)
