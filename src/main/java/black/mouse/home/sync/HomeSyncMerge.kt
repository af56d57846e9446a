/*
 * Performs a three-way merge of a home sync document from its base, local and remote snapshots.
 * All three are validated, then merged key by key with `value`, and the `bookmarks`, `tabs` and
 * desktop `items` arrays are then merged row by row by `id`. Afterwards the references between
 * parts are repaired: the active desktop, which desktop each tab belongs to, and each desktop's
 * layout. When both sides changed the same layout, the remote one is kept as a layout alternative.
 */
package black.mouse.home.sync

import black.mouse.home.identity.HomeCrypto
import black.mouse.home.identity.keySet
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object HomeSyncMerge {
    // Marks a key or row that is absent on one side of the three-way merge.
    private val missing = Any()
    /**
     * Compares structurally. Objects must have identical key sets, and numbers compare as doubles,
     * so 1 and 1.0 are equal.
     */
    fun equal(a: Any?, b: Any?): Boolean = when {
        a === b -> true
        a is JSONObject && b is JSONObject -> keySet(a).let { ka -> ka == keySet(b) && ka.all { equal(a.get(it), b.get(it)) } }
        a is JSONArray && b is JSONArray -> a.length() == b.length() && (0 until a.length()).all { equal(a.get(it), b.get(it)) }
        a is Number && b is Number -> a.toDouble() == b.toDouble()
        else -> a == b
    }

    private fun clone(v: Any?): Any? = when (v) {
        is JSONObject -> JSONObject(v.toString())
        is JSONArray -> JSONArray(v.toString())
        else -> v
    }

    /**
     * Local unchanged means remote wins; remote unchanged or both sides agreeing means local wins.
     * Objects are merged recursively over the union of their keys. Any other conflict keeps local
     * unless local is `missing`. Example: base {a:1}, local {a:2}, remote {a:3} gives {a:2}.
     */
    private fun value(base: Any?, local: Any?, remote: Any?): Any? = when {
        equal(local, base) -> clone(remote)
        equal(remote, base) || equal(local, remote) -> clone(local)
        base is JSONObject && local is JSONObject && remote is JSONObject -> JSONObject().also { result ->
            (keySet(base) + keySet(local) + keySet(remote)).forEach { key ->
                val merged = value(
                    if (base.has(key)) base.get(key) else missing,
                    if (local.has(key)) local.get(key) else missing,
                    if (remote.has(key)) remote.get(key) else missing,
                )
                // A `missing` result means the winning side deleted the key, so it is left out.
                if (merged != missing) result.put(key, merged)
            }
        }
        else -> clone(if (local == missing) remote else local)
    }

    private fun rows(a: JSONArray): List<JSONObject> =
        (0 until a.length()).map { a.getJSONObject(it) }

    private fun mergeRows(
        base: JSONArray,
        local: JSONArray,
        remote: JSONArray,
        duplicate: Boolean = false,
    ): JSONArray {
        if (equal(local, base)) return JSONArray(remote.toString())
        if (equal(remote, base) || equal(local, remote)) return JSONArray(local.toString())
        // Rows are keyed by `id`. If an `id` repeats, the last row with it wins.
        val baseMap = rows(base).associateBy { it.getString("id") }
        val localMap = rows(local).associateBy { it.getString("id") }
        val remoteMap = rows(remote).associateBy { it.getString("id") }
        val result = mutableListOf<JSONObject>()
        (remoteMap.keys + localMap.keys).forEach { id ->
            val b = baseMap[id] ?: missing
            val l = localMap[id] ?: missing
            val r = remoteMap[id] ?: missing
            // A row deleted on one side and left unchanged on the other is dropped.
            if (l === missing && equal(r, b) || r === missing && equal(l, b)) return@forEach
            // For `bookmarks`, a row edited differently on both sides is kept twice: the local
            // copy, plus the remote copy under a new random `id` with a suffixed title capped at
            // 500 characters.
            if (duplicate && b is JSONObject && l is JSONObject && r is JSONObject &&
                !equal(l, b) && !equal(r, b) && !equal(l, r)
            ) {
                result += JSONObject(l.toString())
                result += JSONObject(r.toString())
                    .put("id", UUID.randomUUID().toString())
                    .put("title", (r.optString("title") + " · с другого устройства").take(500))
            } else {
                (value(b, l, r) as? JSONObject)?.let(result::add)
            }
        }
        // Newest `at` first, with ties ordered by `id` so the result is deterministic.
        if (duplicate) result.sortWith(compareByDescending<JSONObject> { it.getLong("at") }.thenBy { it.getString("id") })
        return JSONArray(result)
    }

    fun merge(baseInput: JSONObject, localInput: JSONObject, remoteInput: JSONObject): JSONObject {
        val base = HomeSyncSchema.validate(baseInput)
        val local = HomeSyncSchema.validate(localInput)
        val remote = HomeSyncSchema.validate(remoteInput)
        // Arrays would otherwise be merged as whole values, so the row arrays are replaced with
        // row-wise merges below.
        val merged = value(base, local, remote) as JSONObject
        merged.put("bookmarks", mergeRows(base.getJSONArray("bookmarks"), local.getJSONArray("bookmarks"), remote.getJSONArray("bookmarks"), true))
        merged.put("tabs", mergeRows(base.getJSONArray("tabs"), local.getJSONArray("tabs"), remote.getJSONArray("tabs")))
        val bd = base.getJSONObject("desktops")
        val ld = local.getJSONObject("desktops")
        val rd = remote.getJSONObject("desktops")
        val md = merged.getJSONObject("desktops")
        md.put("items", mergeRows(bd.getJSONArray("items"), ld.getJSONArray("items"), rd.getJSONArray("items")))
        val desktops = rows(md.getJSONArray("items"))
        val tabIds = rows(merged.getJSONArray("tabs")).map { it.getString("id") }.toSet()
        val desktopIds = desktops.map { it.getString("id") }.toSet()
        // Throws if the merge removed every desktop.
        require(desktops.isNotEmpty())
        if (md.getString("active") !in desktopIds) md.put("active", desktops.first().getString("id"))
        val members = md.getJSONObject("members")
        // Drops memberships whose tab or desktop no longer exists.
        keySet(members).forEach { tabId -> if (tabId !in tabIds || members.getString(tabId) !in desktopIds) members.remove(tabId) }
        // Tabs with no membership are assigned to the active desktop.
        tabIds.forEach { tabId -> if (!members.has(tabId)) members.put(tabId, md.getString("active")) }
        // The entries are merged row by row against the base, so one removed on a side stays
        // removed; remote entries go in first and local wins a conflict on the same `id`. The
        // linked map keeps insertion order for the trimming below.
        val alternatives = linkedMapOf<String, JSONObject>()
        val (baseAlternatives, localAlternatives, remoteAlternatives) =
            listOf(base, local, remote).map { side -> side.optJSONArray("layoutAlternatives") ?: JSONArray() }
        rows(mergeRows(baseAlternatives, localAlternatives, remoteAlternatives)).forEach { alternatives[it.getString("id")] = it }
        desktops.forEach { desktop ->
            val id = desktop.getString("id")
            // Layouts are read from the unmerged inputs, so a layout conflict is detected per
            // desktop, not key by key.
            val baseLayout = rows(bd.getJSONArray("items")).firstOrNull { it.getString("id") == id }?.getJSONObject("layout")
            val localLayout = rows(ld.getJSONArray("items")).firstOrNull { it.getString("id") == id }?.getJSONObject("layout")
            val remoteLayout = rows(rd.getJSONArray("items")).firstOrNull { it.getString("id") == id }?.getJSONObject("layout")
            if (baseLayout != null && localLayout != null && remoteLayout != null &&
                !equal(localLayout, baseLayout) && !equal(remoteLayout, baseLayout) && !equal(localLayout, remoteLayout)
            ) {
                // The `id` is derived from the desktop and the remote layout, so repeating the
                // same conflict replaces its entry instead of adding another.
                val alternativeId = "sync-${HomeCrypto.hash(id + remoteLayout.toString()).take(32)}"
                alternatives[alternativeId] = JSONObject()
                    .put("id", alternativeId)
                    .put("desktopId", id)
                    .put("layout", remoteLayout)
            }
            // If local did not change the layout, remote's is taken, or local's if remote lacks
            // the desktop. Otherwise local's is taken.
            val layout = requireNotNull(
                when {
                    equal(localLayout, baseLayout) -> remoteLayout ?: localLayout
                    localLayout != null -> localLayout
                    else -> remoteLayout
                }
            )
            desktop.put("layout", JSONObject(layout.toString()))
            // After the membership repair every tab has an entry, so `getString` finds one.
            val layoutTabs = tabIds.filter { members.getString(it) == id }.toSet()
            val mergedLayout = desktop.getJSONObject("layout")
            HomeWorkspaceAdapter.pruneLayout(mergedLayout, layoutTabs)
            val order = mergedLayout.getJSONArray("tabOrder")
            val visibleOrder = (0 until order.length()).map { order.getString(it) }.toMutableList()
            // Main-lane tabs of this desktop that are missing from `tabOrder` are appended in the
            // order of the `tabs` array.
            rows(merged.getJSONArray("tabs")).filter { it.getString("id") in layoutTabs && it.getString("lane") == "main" }
                .forEach { if (it.getString("id") !in visibleOrder) visibleOrder += it.getString("id") }
            mergedLayout.put("tabOrder", JSONArray(visibleOrder))
        }
        if (alternatives.isNotEmpty() || merged.has("layoutAlternatives")) merged.put(
            "layoutAlternatives",
            JSONArray(alternatives.values.filter { it.getString("desktopId") in desktopIds }.takeLast(30)),
        )
        return HomeSyncSchema.validate(merged)
    }
}
