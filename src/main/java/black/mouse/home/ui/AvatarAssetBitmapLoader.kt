/*
 * Reads one avatar's image from the catalog and decodes it into a bitmap paired with that avatar's
 * preset id.
 */
package black.mouse.home.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import black.mouse.home.identity.HomeAvatar
import black.mouse.home.identity.HomeAvatarCatalog

internal class AvatarAssetBitmapLoader(
    private val catalog: HomeAvatarCatalog,
    private val context: Context,
    private val avatar: HomeAvatar,
) {

    /**
     * Returns null when reading throws or when the bytes don't decode to a bitmap.
     */
    suspend operator fun invoke(): Pair<String, Bitmap>? =
        runCatching {
            val bytes = catalog.readImage(context, avatar)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { avatar.presetId to it }
        }.getOrNull()
}
