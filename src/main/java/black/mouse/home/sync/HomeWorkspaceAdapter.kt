/*
 * Converts between the live HomeState and a JSON sync envelope. export reads windows, rooms,
 * bookmarks and settings, merges them into the envelope kept from the last apply, and returns the
 * result after HomeSyncSchema.validate. apply validates an incoming envelope and replaces rooms,
 * windows and bookmarks with its contents. Windows and bookmarks that cannot be synced are kept
 * across that replacement. apply stores the envelope in state.syncEnvelope, which is what export
 * later reuses, so the two methods share that field. Both refuse to run while state.privateMode is
 * set.
 */
package black.mouse.home.sync

import black.mouse.home.identity.keySet
import black.mouse.home.model.HomeRoom
import black.mouse.home.model.HomeState
import black.mouse.home.model.HomeWindow
import black.mouse.home.model.SavedSite
import org.json.JSONArray
import org.json.JSONObject

/**
 * Adapter between the live Home browser state and the canonical browser-sync envelope.
 */
class HomeWorkspaceAdapter(private val state: HomeState) {
    fun export(): JSONObject {
        check(!state.privateMode) { "Синхронизация недоступна в инкогнито" }
        // The previously applied envelope is validated again and then used as the base, so fields
        // that HomeState does not model survive a round trip.
        val existing = state.syncEnvelope?.let(HomeSyncSchema::validate)
        // Only non-private windows whose URL maybeUrl accepts with the true flag are exported;
        // apply uses the opposite test to pick the windows it keeps locally.
        val windows = state.windows.filter { !it.privateMode && HomeSyncSchema.maybeUrl(it.url, true) != null }
        val existingTabs = existing?.getJSONArray("tabs") ?: JSONArray()
        // The lane recorded for each tab id in the previous envelope; tabs that are not listed
        // here are exported with lane "main".
        val laneById = (0 until existingTabs.length()).map(existingTabs::getJSONObject)
            .associate { it.getString("id") to it.getString("lane") }
        val membership = JSONObject().apply { windows.forEach { put(it.id, it.roomId) } }
        val existingDesktops = existing?.getJSONObject("desktops")?.getJSONArray("items") ?: JSONArray()
        val desktopItems = JSONArray().apply {
            state.rooms.forEach { room ->
                val old = (0 until existingDesktops.length()).map(existingDesktops::getJSONObject)
                    .firstOrNull { it.getString("id") == room.id }
                // The stored layout is copied through toString, so pruning and reordering change
                // only the copy and not state.syncEnvelope.
                val layout = old?.getJSONObject("layout")?.let { JSONObject(it.toString()) }
                    ?: HomeSyncSchema.blankLayout()
                val own = windows.filter { it.roomId == room.id }.map(HomeWindow::id).toSet()
                pruneLayout(layout,own)
                // Example: stored tabOrder [a,b,x], own {a,b,c}, b in lane "side". Pruning gives
                // [a,b], dropping side tabs gives [a], and appending the missing own window gives
                // [a,c].
                val order = layout.getJSONArray("tabOrder")
                    .let { array -> (0 until array.length()).map { array.getString(it) } }
                    .filter { it in own && laneById[it] != "side" }
                    .toMutableList()
                windows
                    .filter { it.roomId == room.id && it.id !in order && laneById[it.id] != "side" }
                    .forEach { order += it.id }
                layout.put("tabOrder", JSONArray(order))
                // pruneLayout blanks slot values but never removes slot keys, so this is true only
                // when the layout had no slots at all; the active slot then gets the first tab.
                if (layout.getJSONObject("slots").length() == 0 && order.isNotEmpty()) {
                    layout.getJSONObject("slots").put(layout.getString("active"), order.first())
                }
                put(JSONObject().put("id", room.id).put("name", room.name).put("layout", layout))
            }
        }
        // Preferences are copied from the previous envelope; the width and aiSites defaults are
        // used only when there is no previous envelope. Theme and locale always come from the
        // state.
        val oldPreferences = existing?.getJSONObject("preferences")?.let { JSONObject(it.toString()) }
            ?: JSONObject()
                .put("libraryWidth", 380)
                .put("settingsWidth", 760)
                .put("flashWidth", 420)
                .put("aiSites", JSONArray())
        oldPreferences.put("theme", state.theme).put("locale", state.language)
        // Without a previous envelope, every key in HomeSyncSchema.SETTINGS starts as true;
        // blockAds is then taken from the state in both cases.
        val settings = existing?.getJSONObject("settings")
            ?: JSONObject().apply { HomeSyncSchema.SETTINGS.forEach { put(it, true) } }
        settings.put("blockAds", state.blockAds)

        return JSONObject()
            .put("schema", 1)
            .put(
                "desktops",
                JSONObject()
                    .put("active", state.activeRoomId)
                    .put("items", desktopItems)
                    .put("members", membership)
            )
            .put(
                "tabs",
                JSONArray().apply {
                    windows.forEach {
                        put(
                            JSONObject()
                                .put("id", it.id)
                                .put("url", it.url)
                                .put("lane", laneById[it.id] ?: "main")
                        )
                    }
                }
            )
            .put(
                "bookmarks",
                JSONArray().apply {
                    state.bookmarks.filter { HomeSyncSchema.maybeUrl(it.url) != null }.forEach {
                        put(
                            JSONObject()
                                .put("id", it.id)
                                .put("url", it.url)
                                .put("title", it.title)
                                .put("at", it.at)
                        )
                    }
                }
            )
            .put("preferences", oldPreferences)
            .put("settings", settings)
            .put(
                "appearance",
                existing?.getJSONObject("appearance")
                    ?: JSONObject().put("paneMode", "rounded").put("whiteTone", 55)
            )
            .put("start", JSONObject()
                .put("background", state.background)
                .put("showRecent", state.showRecent))
            .put("search", JSONObject().put("engine", state.lastSyncableSearchEngine))
            .also {
                // zoom and layoutAlternatives exist only in a received envelope, so they are
                // copied over only when there is one.
                if (existing != null) {
                    if (existing.opt("zoom") != null) it.put("zoom", existing.opt("zoom"))
                    // An alternative is kept only if its desktopId still names a current room.
                    existing.optJSONArray("layoutAlternatives")?.let { alternatives ->
                        val kept = (0 until alternatives.length()).map(alternatives::getJSONObject)
                            .filter { alternative ->
                                state.rooms.any { room -> room.id == alternative.getString("desktopId") }
                            }
                        it.put("layoutAlternatives", JSONArray(kept))
                    }
                }
            }
            .let(HomeSyncSchema::validate)
    }

    /**
     * Every incoming key is read with get*, so a tab whose id is missing from desktops.members, or
     * any other missing field, throws. It does so after validation and possibly partway through
     * the mutation.
     */
    fun apply(value: JSONObject) {
        check(!state.privateMode)
        val envelope = HomeSyncSchema.validate(value)
        val desktops = envelope.getJSONObject("desktops")
        val membership = desktops.getJSONObject("members")
        // Captured before the windows are cleared; these are the windows export would have left
        // out.
        val localOnly = state.windows.filter {
            it.privateMode || HomeSyncSchema.maybeUrl(it.url, true) == null
        }
        // Holds the windows from before the sync, so a tab can keep its local title and
        // desktopMode.
        val previousLocalById = state.windows.associateBy { it.id }

        state.rooms.clear()
        val items = desktops.getJSONArray("items")
        for (i in 0 until items.length()) items.getJSONObject(i).let {
            state.rooms += HomeRoom(it.getString("id"), it.getString("name"))
        }
        state.activeRoomId = desktops.getString("active")

        state.windows.clear()
        val tabs = envelope.getJSONArray("tabs")
        for (i in 0 until tabs.length()) tabs.getJSONObject(i).let {
            val id = it.getString("id")
            val url = it.getString("url")
            val roomId = membership.getString(id)
            val previous = previousLocalById[id]
            // The old title is reused only if the URL is unchanged; otherwise it is empty.
            // Example: id t1 at the same URL keeps "News", while t1 at a new URL gets "".
            val title = previous?.takeIf { p -> p.url == url }?.title.orEmpty()
            // Synced windows are never private, and desktopMode is true only if the previous
            // window with that id had it.
            state.windows += HomeWindow(id, roomId, false, url, title, previous?.desktopMode == true)
        }
        for (window in localOnly) {
            if (state.windows.none { it.id == window.id }) {
                // A local window whose room no longer exists moves to the active room.
                val roomId = if (state.rooms.any { it.id == window.roomId }) window.roomId else state.activeRoomId
                state.windows += window.copy(roomId = roomId)
            }
        }
        // Picks the first synced or local non-private window in the active room; when there is
        // none, a new non-private window is opened.
        state.activeWindowId = state.windows.firstOrNull { !it.privateMode && it.roomId == state.activeRoomId }?.id.orEmpty()
        if (state.activeWindowId.isBlank()) state.newWindow(false)

        // Bookmarks that maybeUrl rejects were never exported, so they are saved here and added
        // back unless an incoming bookmark has the same id.
        val localBookmarks = state.bookmarks.filter { HomeSyncSchema.maybeUrl(it.url) == null }
        state.bookmarks.clear()
        val bookmarks = envelope.getJSONArray("bookmarks")
        for (i in 0 until bookmarks.length()) bookmarks.getJSONObject(i).let {
            state.bookmarks += SavedSite(it.getString("id"), it.getString("url"), it.getString("title"), it.getLong("at"))
        }
        for (bookmark in localBookmarks) {
            if (state.bookmarks.none { it.id == bookmark.id }) {
                state.bookmarks += bookmark
            }
        }
        // Keep the envelope so later exports can reuse its components.
        state.syncEnvelope = envelope
        state.blockAds = envelope.getJSONObject("settings").getBoolean("blockAds")
        state.chooseTheme(envelope.getJSONObject("preferences").getString("theme"))
        state.chooseLanguage(envelope.getJSONObject("preferences").getString("locale"))
        envelope.optJSONObject("search")?.let {
            state.applySyncedSearchEngine(it.getString("engine"))
        }
        envelope.optJSONObject("start")?.let {
            state.background = it.getString("background")
            state.showRecent = it.getBoolean("showRecent")
        }
        // Called once, after every field has been updated.
        state.changed()
    }

    companion object {
        /**
         * Changes the layout in place so that it refers only to window ids in own; in most places
         * a missing id is blanked rather than removed.
         */
        internal fun pruneLayout(layout: JSONObject, own: Set<String>) {
            val slots = layout.getJSONObject("slots")
            // Slot keys are kept and only their values become "", which the slots-empty check in
            // export depends on.
            for (key in slots.keySet()) if (slots.getString(key) !in own) slots.put(key, "")
            layout.optJSONObject("pinnedPanes")?.let { pinned ->
                for (key in pinned.keySet()) {
                    // Blank pinned values are left as they are; only non-blank ids that are not
                    // owned are removed.
                    if (pinned.getString(key).isNotBlank() && pinned.getString(key) !in own) pinned.remove(key)
                }
            }
            val order = layout.getJSONArray("tabOrder")
                .let { (0 until it.length()).map(it::getString).filter { id -> id in own }.distinct() }
            layout.put("tabOrder", JSONArray(order))
            if (layout.getString("aiId") !in own) layout.put("aiId", "")
            val ai = layout.getJSONObject("aiSessions")
            // AI sessions that point to windows not in own are removed entirely.
            for (key in ai.keySet()) if (ai.getString(key) !in own) ai.remove(key)
            val presets = layout.optJSONObject("presetTabs")
            if (presets != null) {
                for (key in presets.keySet()) {
                    val array = presets.getJSONArray(key)
                    // Each preset keeps its length. Example: [a,z,b] with own {a,b} becomes
                    // [a,"",b].
                    presets.put(key, JSONArray((0 until array.length()).map {
                        val id = array.getString(it)
                        if (id in own) id else ""
                    }))
                }
            }
        }
    }
}
