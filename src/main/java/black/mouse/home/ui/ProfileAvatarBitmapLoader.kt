/*
 * Builds the profile avatar bitmap and returns it paired with the given profile string. Any
 * exception thrown during lookup or decoding makes the result null through runCatching.
 */
package black.mouse.home.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.State
import black.mouse.home.MainActivity
import black.mouse.home.identity.AccountState
import black.mouse.home.identity.HomeAvatarCatalog
import black.mouse.home.identity.HomeAvatarChoiceStore
import black.mouse.home.identity.HomeCrypto

// Uses the account's data-URL avatar if it decodes, otherwise the stored preset image.
private fun loadProfileAvatarBitmap(
    account: State<AccountState>,
    activity: MainActivity,
    store: HomeAvatarChoiceStore,
    profile: String,
): Pair<String, Bitmap>? =
    runCatching {
        val encoded = account.value.avatar
        // Only the text after the first comma is base64-decoded, and the result is capped at
        // 524288 bytes. A string with no comma is decoded whole. The preset path runs when there
        // is no account avatar or when that decode gives null.
        val bytes =
            encoded?.let { raw ->
                HomeCrypto.un64(raw.substringAfter(','), maxBytes = 524288)
            } ?: run {
                val catalog = HomeAvatarCatalog.load(activity)
                val preset =
                    store.read(catalog).presetId?.let(catalog::find)
                // If no preset id is stored, or the catalog has no match for it, bytes stays null.
                preset?.let { avatar -> catalog.readImage(activity, avatar) }
            }
        // BitmapFactory returns null for bytes it cannot decode, so undecodable data also makes
        // the whole result null.
        bytes
            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            ?.let { bitmap -> profile to bitmap }
    }.getOrNull()
