/*
 * Keeps a per-profile list of at most eight paired TV devices as one versioned JSON document in
 * SecureLocalStore. Save and forget read the whole list, edit it in memory and rewrite it, and all
 * public methods synchronize on this instance.
 */
package black.mouse.home.tv

import android.content.Context
import black.mouse.home.identity.SecureLocalStore
import black.mouse.tvlink.TvEndpoint
import org.json.JSONArray
import org.json.JSONObject

class TvPairStore(context: Context, profile: String) {
    private val secure = SecureLocalStore(context, "mouse-tv-pairs-v1:$profile")

    data class Pair(val deviceId: String, val name: String, val endpoint: TvEndpoint)

    @Synchronized
    fun read(): List<Pair> {
        // A missing document reads as an empty list.
        val root = secure.readJson("pairs.json", 32768) ?: return emptyList()
        // A wrong version or more than eight entries throws; an entry with an empty or over-long
        // id or name, or an unreadable endpoint, is skipped, so one bad entry does not lock out
        // the others, save or forget.
        require(root.getInt("v") == 1)
        val array = root.getJSONArray("pairs")
        require(array.length() <= 8)
        return List(array.length()) { index ->
            runCatching {
                val item = array.getJSONObject(index)
                val deviceId = item.getString("deviceId")
                val name = item.getString("name")
                require(deviceId.length in 1..128 && name.length in 1..128)
                Pair(deviceId, name, TvEndpoint.parseQr(item.getString("endpoint")))
            }.getOrNull()
        }.filterNotNull()
    }

    // Newest pair goes first; older entries for the same device are replaced and the list is capped at 8.
    @Synchronized
    fun save(pair: Pair) {
        // For example, saving a new B over the stored list [A, B] writes [B, A].
        write((listOf(pair) + read().filterNot { it.deviceId == pair.deviceId }).take(8))
    }

    @Synchronized
    fun forget(id: String) {
        // Forgetting an unknown id rewrites the list unchanged.
        write(read().filterNot { it.deviceId == id })
    }

    private fun write(pairs: List<Pair>) {
        val array = JSONArray()
        pairs.forEach { pair ->
            array.put(
                JSONObject()
                    .put("deviceId", pair.deviceId)
                    .put("name", pair.name)
                    .put("endpoint", pair.endpoint.toQr()),
            )
        }
        // The version written here must stay equal to the one read checks for.
        secure.writeJson("pairs.json", JSONObject().put("v", 1).put("pairs", array))
    }
}
