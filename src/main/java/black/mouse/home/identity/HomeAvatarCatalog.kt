/*
 * Loads the bundled avatar manifest, validates it strictly and then answers lookups, image reads
 * and access checks against the fixed list. load reads manifest.json from assets, and parse
 * accepts it only with exactly 30 well-formed items, two of them rare, so every later method can
 * trust the list. readImage and identify both match image bytes by their sha256 against that list.
 * access validates an access JSON object against the same list and returns a HomeAvatarAccess.
 */
package black.mouse.home.identity

import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

class HomeAvatarCatalog private constructor(val items: List<HomeAvatar>) {
    fun find(id: String) = items.firstOrNull { it.presetId == id }
    /**
     * Every non-rare preset unlocked, with the achievement left at its defaults of not earned and
     * progress 0.
     */
    fun commonAccess() = HomeAvatarAccess(items.filterNot(HomeAvatar::rare).map(HomeAvatar::presetId).toSet())

    fun readImage(context: Context, avatar: HomeAvatar): ByteArray {
        // Data-class equality compares every field, so a copy of a catalog avatar with any changed
        // field is rejected.
        require(find(avatar.presetId) == avatar)
        val bytes = context.assets.open("mouse-avatars/${avatar.path}").use { it.readBytesBounded(512 * 1024) }
        require(HomeCrypto.hex(HomeCrypto.sha256(bytes)) == avatar.sha256) {
            "Изображение Мауса не прошло проверку"
        }
        // PNG signature followed by a 256x256 IHDR chunk
        require(bytes.size >= 33 && bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a)))
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        // Bytes 8 to 11 are the chunk length, 12 to 15 its type, 16 to 19 the width and 20 to 23
        // the height, read big-endian; the 33-byte minimum covers an 8-byte signature, an 8-byte
        // header, 13 data bytes and a 4-byte CRC.
        require(b.getInt(8) == 13 && b.getInt(12) == 0x49484452 && b.getInt(16) == 256 && b.getInt(20) == 256)
        return bytes
    }

    /**
     * Returns null for null input, a non-PNG data URL, a decode failure or bytes matching no
     * item's hash, since any Exception is swallowed.
     */
    fun identify(avatar: String?) = avatar?.let {
        try {
            require(it.startsWith("data:image/png;base64,"))
            val bytes = HomeCrypto.un64(it.substringAfter(','), maxBytes = 512 * 1024)
            items.firstOrNull { item -> item.sha256 == HomeCrypto.hex(HomeCrypto.sha256(bytes)) }
        } catch (e: Exception) {
            null
        }
    }

    fun access(value: JSONObject): HomeAvatarAccess {
        // Exact key-set equality rejects both extra and missing top-level keys.
        require(value.keySet() == setOf("schemaVersion", "collection", "unlockedPresetIds", "achievements"))
        require(AccountProof.number(value["schemaVersion"]) == 1L && value.getString("collection") == COLLECTION)
        val ids = value.getJSONArray("unlockedPresetIds")
        require(ids.length() <= items.size)
        // With the next check, each id must be a known preset, appear once and include all common
        // presets.
        val unlocked = List(ids.length()) { index -> ids.getString(index).also { require(find(it) != null) } }
        require(unlocked.toSet().size == unlocked.size && unlocked.containsAll(commonAccess().unlockedPresetIds))
        val achievements = value.getJSONArray("achievements")
        require(achievements.length() == 1)
        val achievement = achievements.getJSONObject(0)
        require(achievement.keySet() == setOf("id", "unlocked", "progress", "target") && achievement.getString("id") == "two-devices")
        require(AccountProof.number(achievement["target"]) == 2L && achievement["unlocked"] is Boolean)
        val progress = AccountProof.number(achievement["progress"]).also { require(it in 0L..2L) }.toInt()
        val earned = achievement.getBoolean("unlocked")
        // Rare presets must be unlocked exactly when the achievement is earned, so earned true
        // with only mouse-m10-lev listed fails.
        items.filter(HomeAvatar::rare).forEach { require((it.presetId in unlocked) == earned) }
        return HomeAvatarAccess(unlocked.toSet(), earned, progress)
    }

    companion object {
        const val COLLECTION = "mouse-home-avatars-v1"
        private val rareIds = setOf("mouse-m10-lev", "mouse-f08-taya")
        fun load(context: Context) = context.assets.open("mouse-avatars/manifest.json").use {
            parse(JSONObject(String(it.readBytesBounded(64 * 1024), Charsets.UTF_8)))
        }

        internal fun parse(value: JSONObject): HomeAvatarCatalog {
            require(value.getInt("schemaVersion") == 1 && value.getString("collection") == COLLECTION)
            val array = value.getJSONArray("items")
            require(array.length() == 30)
            val items = List(array.length()) { index ->
                array.getJSONObject(index).let { item ->
                    val id = item.getString("presetId")
                    // mouse-f08-taya passes; uppercase letters or a single digit fail.
                    require(id.matches(Regex("mouse-[mf][0-9]{2}-[a-z]+")))
                    val path = item.getString("path")
                    // For mouse-m10-lev the path must be png/m10-lev.png.
                    require(path == "png/${id.removePrefix("mouse-")}.png")
                    val sha = item.getString("sha256")
                    require(sha.matches(Regex("[a-f0-9]{64}")))
                    require(item.getInt("width") == 256 && item.getInt("height") == 256)
                    val rare = id in rareIds
                    require(item.getString("rarity") == if (rare) "rare" else "common")
                    // isNull accepts a missing key or an explicit JSON null for common items.
                    require(if (rare) item.getString("achievementId") == "two-devices" else item.isNull("achievementId"))
                    HomeAvatar(id, AccountProof.name(item.getString("name")), AccountProof.name(item.getString("nameEn")), item.getString("rarity"), path, sha)
                }
            }
            // Unique ids and hashes give find and identify at most one match each.
            require(items.map(HomeAvatar::presetId).toSet().size == 30 && items.map(HomeAvatar::sha256).toSet().size == 30)
            // Exactly the two rareIds entries are rare among the 30.
            require(items.filter(HomeAvatar::rare).map(HomeAvatar::presetId).toSet() == rareIds)
            return HomeAvatarCatalog(items)
        }
    }
}
