/*
 * Builds and reads the intent that reopens MainActivity at a media source. The owner and source
 * ids travel both as extras and as path segments of a mouse-media URI. Because the data differs,
 * intents for different sources are not equal under Intent.filterEquals.
 */
package black.mouse.home.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import black.mouse.home.MainActivity

internal object MediaSourceRoute {
    const val ACTION_OPEN = "black.mouse.home.media.OPEN_SOURCE"
    private const val EXTRA_OWNER = "mediaOwner"
    private const val EXTRA_SOURCE = "mediaSource"

    fun intent(context: Context, ownerId: String, sourceId: String): Intent =
        Intent(context, MainActivity::class.java)
            .setAction(ACTION_OPEN)
            .setData(
                Uri.Builder()
                    .scheme("mouse-media")
                    .authority("source")
                    .appendPath(ownerId)
                    .appendPath(sourceId)
                    .build(),
            )
            .putExtra(EXTRA_OWNER, ownerId)
            .putExtra(EXTRA_SOURCE, sourceId)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    /**
     * Returns the source id only for an OPEN_SOURCE intent whose owner extra equals ownerId. Any
     * other intent, or an id that is blank or over 128 chars, gives null.
     */
    fun sourceId(intent: Intent, ownerId: String): String? {
        val value = intent
            .takeIf { it.action == ACTION_OPEN && it.getStringExtra(EXTRA_OWNER) == ownerId }
            ?.getStringExtra(EXTRA_SOURCE)
        return value?.takeIf { it.isNotBlank() && it.length <= 128 }
    }
}
