/*
 * Keeps one profile's browser home screen as Compose snapshot state: theme, language, rooms,
 * windows, bookmarks, history and installed web apps. The profile key, theme, language and welcome
 * flag live in shared preferences. Everything else is written as one JSON document per profile
 * through AtomicFile. Construction stores the profile key and then calls read, which resets every
 * field, loads and filters the file, and repairs the active room and window. Most mutators end in
 * changed, which bumps revision and rewrites the whole file; switchProfile saves the outgoing
 * profile before reading the next one.
 */
package black.mouse.home.model

import android.content.Context
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class HomeState(private val context: Context) {
    /**
     * Set by read when an unreadable file could not be copied aside; while true, persist returns
     * at once so that file is never overwritten. Every read clears it again.
     */
    private var storageBlocked = false
    private val prefs = context.getSharedPreferences("mouse-home-preferences", Context.MODE_PRIVATE)
    /**
     * A missing preference gives a fresh random guest key, which init writes back so later
     * launches reuse the same profile.
     */
    var profileKey by mutableStateOf(prefs.getString("profile", null) ?: "guest-${UUID.randomUUID()}")
        private set
    var theme by mutableStateOf(prefs.getString("theme", "system") ?: "system")
        private set
    var language by mutableStateOf(HomeLanguages.initial(prefs.getString("language", null)))
        private set
    var welcomeComplete by mutableStateOf(prefs.getBoolean("welcomeComplete", false))
        private set
    /**
     * Starts from the "google" default; read replaces it with the stored choice, and searchEngine
     * and lastSyncableSearchEngine are only views of it.
     */
    private var searchSelection by mutableStateOf(SearchEngineSelection.restore("google"))
    var searchEngine: String
        get() = searchSelection.engine
        set(value) {
            searchSelection = searchSelection.choose(value)
        }
    // Последний синхронизируемый выбор поисковой системы.
    val lastSyncableSearchEngine: String get() = searchSelection.syncEngine
    /**
     * Updates the selection without calling changed, so nothing reaches disk until the next
     * persist.
     */
    fun applySyncedSearchEngine(value: String) {
        searchSelection = searchSelection.applySchema1(value)
    }
    var background by mutableStateOf("dusk")
    var showRecent by mutableStateOf(true)
    var blockAds by mutableStateOf(true)
    val rooms = mutableStateListOf<HomeRoom>()
    val windows = mutableStateListOf<HomeWindow>()
    val bookmarks = mutableStateListOf<SavedSite>()
    val history = mutableStateListOf<SavedSite>()
    val webApps = mutableStateListOf<InstalledWebApp>()
    var activeRoomId by mutableStateOf("")
    var activeWindowId by mutableStateOf("")
    var privateMode by mutableStateOf(false)
        private set
    var revision by mutableStateOf(0)
        private set
    var storageError by mutableStateOf<String?>(null)
        private set
    var recoveryNotice by mutableStateOf<String?>(null)
        private set
    /**
     * Held as raw JSON: persist writes it under "syncEnvelope" and read restores it. Assigning it
     * does not trigger a save.
     */
    var syncEnvelope: JSONObject? = null

    init {
        // Сохраняет ключ профиля, в том числе только что созданный гостевой.
        prefs.edit().putString("profile", profileKey).apply()
        // read must run after profileKey is settled, because store derives the file path from it.
        read()
    }

    val ru get() = language == "ru"
    fun text(ru: String, en: String) = if (this.ru) ru else en
    val current get() = windows.firstOrNull { it.id == activeWindowId }
    val strings = Strings()

    inner class Strings {
        val cancel get() = text("Отмена", "Cancel")
    }
    /**
     * In private mode every private window shows regardless of room; otherwise only ordinary
     * windows of the active room. Example: rooms A and B each hold one window and one private
     * window exists; with privateMode false and activeRoomId A, only A's window is visible.
     */
    val visibleWindows get() = windows.filter { it.privateMode == privateMode && (privateMode || it.roomId == activeRoomId) }

    fun chooseTheme(value: String) {
        require(value in setOf("light", "dark", "system"))
        theme = value
        prefs.edit().putString("theme", value).apply()
        changed()
    }

    fun chooseLanguage(value: String) {
        require(value in HomeLanguages.translated)
        language = value
        prefs.edit().putString("language", value).apply()
        changed()
    }
    fun completeWelcome() {
        // Завершением первого запуска гарантируется сохранение языка, выбранного пользователем.
        check(prefs.edit().putString("language", language).putBoolean("welcomeComplete", true).commit())
        welcomeComplete = true
    }

    fun switchProfile(key: String) {
        // Accepts "account-" followed by digits, or "guest-" followed by 36 lowercase hex digits
        // and hyphens, which is the form newGuest builds from UUID.randomUUID. A non-matching key
        // throws IllegalArgumentException.
        require(key.matches(Regex("""^(account-[0-9]+|guest-[a-f0-9-]{36})$""")))
        if (key == profileKey) return
        // Must run before profileKey changes, since store resolves the file from profileKey and
        // would otherwise write the old state into the new profile's file.
        persist()
        profileKey = key
        prefs.edit().putString("profile", key).apply()
        privateMode = false
        read()
        // read has just loaded the new file, and rewritten it if it was sanitized, so only
        // revision is bumped instead of calling changed.
        revision++
    }

    fun newGuest(): String = "guest-${UUID.randomUUID()}"

    fun newWindow(isPrivate: Boolean = privateMode, url: String = "mouse://start"): HomeWindow {
        // The cap of 1000 matches the number of saved windows read will load.
        if (windows.size >= 1000) throw IllegalArgumentException(text("Открыто слишком много окон", "Too many open windows"))
        val window = HomeWindow(roomId = activeRoomId, privateMode = isPrivate, url = url)
        windows.add(window)
        // Opening a window switches the whole screen into that window's mode.
        privateMode = isPrivate
        activeWindowId = window.id
        changed()
        return window
    }

    fun selectWindow(id: String) {
        val window = windows.firstOrNull { it.id == id } ?: return
        activeWindowId = id
        // Комната меняется только при выборе обычного окна.
        privateMode = window.privateMode
        if (!window.privateMode) activeRoomId = window.roomId
        changed()
    }

    fun updateWindow(id: String, transform: (HomeWindow) -> HomeWindow) {
        val index = windows.indexOfFirst { it.id == id }
        if (index >= 0) {
            // transform receives the stored window and its result replaces it in place; an unknown
            // id changes nothing and skips changed.
            windows[index] = transform(windows[index])
            changed()
        }
    }

    fun closeWindow(id: String) {
        // Computed before removal, because afterwards the window can no longer be inspected.
        val closingPrivate = windows.any { it.id == id && it.privateMode }
        windows.removeAll { it.id == id }
        // Закрытие последнего приватного окна завершает приватный режим.
        if (closingPrivate && windows.none { it.privateMode }) {
            endPrivate()
            return
        }
        if (activeWindowId == id) {
            // When the room has no windows left, newWindow creates one and saves on its own; the
            // changed below then saves again.
            activeWindowId = visibleWindows.lastOrNull()?.id.orEmpty().ifEmpty {
                newWindow().id
            }
        }
        changed()
    }

    fun endPrivate() {
        windows.removeAll { it.privateMode }
        privateMode = false
        activeWindowId = visibleWindows.lastOrNull()?.id.orEmpty().ifEmpty {
            newWindow(false).id
        }
        changed()
    }

    fun selectRoom(id: String) {
        if (rooms.none { it.id == id }) return
        privateMode = false
        activeRoomId = id
        // Selecting a room always leaves private mode and activates the room's last window,
        // creating one if the room is empty.
        activeWindowId = visibleWindows.lastOrNull()?.id.orEmpty().ifEmpty { newWindow(false).id }
        changed()
    }

    fun addRoom(name: String) {
        // Throws IllegalArgumentException once five rooms exist. A name that trims to empty
        // returns without adding anything.
        require(rooms.size < 5)
        // Example: "  Kitchen  " becomes "Kitchen"; names are cut to 60 characters, the same limit
        // read applies.
        val clean = name.trim().take(60)
        if (clean.isEmpty()) return
        val room = HomeRoom(name = clean)
        rooms.add(room)
        selectRoom(room.id)
    }

    fun renameRoom(id: String, name: String) {
        val index = rooms.indexOfFirst { it.id == id }
        val clean = name.trim().take(60)
        if (index >= 0 && clean.isNotBlank()) {
            rooms[index] = rooms[index].copy(name = clean)
            changed()
        }
    }

    fun moveWindow(id: String, targetRoom: String) {
        if (rooms.none { it.id == targetRoom }) return
        // Private windows are never moved; the lookup ignores them and returns early.
        val window = windows.firstOrNull { it.id == id && !it.privateMode } ?: return
        updateWindow(id) { window.copy(roomId = targetRoom) }
        // Keeps the active room in step so the moved active window stays in visibleWindows.
        if (activeWindowId == id) activeRoomId = targetRoom
        changed()
    }

    fun rememberVisit(window: HomeWindow) {
        if (window.privateMode || window.url == "mouse://start" || !HomeUrls.safeToRemember(window.url)) return
        // Removing by URL first and then inserting at index 0 keeps one entry per URL, newest
        // first. Example: revisiting the URL at position 5 moves it to position 0.
        history.removeAll { it.url == window.url }
        history.add(0, SavedSite(url = window.url, title = window.title.ifBlank { HomeUrls.host(window.url) }))
        // Trims from the oldest end so history stays at 1000, the limit read also uses.
        while (history.size > 1000) history.removeAt(history.lastIndex)
        changed()
    }

    fun bookmark(url: String, title: String) {
        if (privateMode || !HomeUrls.safeToRemember(url) || url == "mouse://start") return
        // A URL that is already bookmarked is left as it is, but changed still runs. Titles are
        // cut to 500 characters, as read does.
        if (bookmarks.none { it.url == url }) bookmarks.add(SavedSite(url = url, title = title.take(500)))
        changed()
    }

    fun removeBookmark(id: String) {
        bookmarks.removeAll { it.id == id }
        changed()
    }

    /** Opens url in the active window, or in a new one when there is none. */
    fun open(url: String) {
        current?.let { window -> updateWindow(window.id) { it.copy(url = url) } } ?: newWindow(url = url)
    }

    fun toggleBookmark(url: String) {
        val saved = bookmarks.firstOrNull { it.url == url }
        if (saved != null) removeBookmark(saved.id) else bookmark(url, windows.firstOrNull { it.url == url }?.title?.ifBlank { null } ?: HomeUrls.host(url))
    }

    fun deleteHistory(id: String) {
        history.removeAll { it.id == id }
        changed()
    }

    fun clearHistory() {
        history.clear()
        changed()
    }

    fun saveWebApp(app: InstalledWebApp) {
        if (privateMode) return
        // The start URL must be https, share its origin with the scope, and both must pass
        // safeToRemember; read applies the same test to stored apps.
        require(
            app.startUrl.startsWith("https://") &&
                HomeUrls.origin(app.startUrl) == HomeUrls.origin(app.scope) &&
                HomeUrls.safeToRemember(app.startUrl) && HomeUrls.safeToRemember(app.scope)
        )
        // Saving an existing id replaces that entry and moves it to the end of the list.
        webApps.removeAll { it.id == app.id }
        webApps.add(app)
        changed()
    }

    fun removeWebApp(id: String) {
        webApps.removeAll { it.id == id }
        changed()
    }

    fun changed() {
        revision++
        persist()
    }

    /**
     * One file per profile under filesDir/home; mkdirs runs on every call so the directory exists
     * before any read or write.
     */
    private fun store(): AtomicFile = AtomicFile(File(context.filesDir, "home/$profileKey.json").also { it.parentFile?.mkdirs() })

    fun persist() {
        if (storageBlocked) return
        val root = JSONObject()
            .put("version", 1)
            .put("theme", theme)
            .put("language", language)
            .put("activeRoom", activeRoomId)
            .put("activeWindow", current?.takeIf { !it.privateMode }?.id ?: windows.firstOrNull { !it.privateMode }?.id.orEmpty())
            .put("search", searchEngine)
            .put("lastSyncableSearchEngine", lastSyncableSearchEngine)
            .put("background", background)
            .put("showRecent", showRecent)
            .put("blockAds", blockAds)
            .put("rooms", JSONArray(rooms.map { JSONObject().put("id", it.id).put("name", it.name) }))
            // Приватные окна не сохраняются, а адреса окон проверяются ещё раз.
            .put("windows", JSONArray(windows.filter { !it.privateMode }.map {
                // URLs that fail safeToRemember are saved as the start page with an empty title.
                JSONObject().put("id", it.id).put("roomId", it.roomId)
                    .put("url", if (HomeUrls.safeToRemember(it.url)) it.url else "mouse://start")
                    .put("title", if (HomeUrls.safeToRemember(it.url)) it.title else "")
                    .put("desktopMode", it.desktopMode)
            }))
            .put("bookmarks", JSONArray(bookmarks.map { siteJson(it) }))
            .put("history", JSONArray(history.map { siteJson(it) }))
            .put("webApps", JSONArray(webApps.map { JSONObject().put("id", it.id).put("name", it.name).put("startUrl", it.startUrl).put("scope", it.scope) }))
        // Конверт синхронизации сохраняется вместе с остальными данными.
        syncEnvelope?.let { root.put("syncEnvelope", it) }
        // Проваленная запись не теряет старый файл и не оставляет его обрезанным.
        val file = store()
        var output: FileOutputStream? = null
        try {
            output = file.startWrite()
            output.write(root.toString().toByteArray())
            file.finishWrite(output)
            // Clearing the error on success removes the warning after the next good save.
            storageError = null
        } catch (e: Exception) {
            // output is still null when startWrite itself threw, so there is no partial write to
            // discard.
            output?.let(file::failWrite)
            storageError = text(
                "Не удалось сохранить изменения на устройстве. Проверь свободное место.",
                "Could not save changes on this device. Check available storage."
            )
        }
    }

    private fun siteJson(site: SavedSite) = JSONObject().put("id", site.id).put("url", site.url).put("title", site.title).put("at", site.at)

    private fun read() {
        // Everything is cleared first; if parsing throws midway, entries already added stay loaded
        // next to the defaults.
        rooms.clear(); windows.clear(); history.clear(); bookmarks.clear(); webApps.clear(); syncEnvelope = null
        storageBlocked = false
        storageError = null
        recoveryNotice = null
        searchSelection = SearchEngineSelection.restore("google")
        background = "dusk"; showRecent = true; blockAds = true
        var sanitize = false
        try {
            // A missing file throws here too and reaches the catch with nothing to copy aside.
            // Content above the byte limit fails the require and is treated as unreadable.
            val root = JSONObject(store().openRead().use { it.readBytes().also { bytes -> require(bytes.size <= 8_388_608) }.toString(Charsets.UTF_8) })
            val savedRooms = root.optJSONArray("rooms") ?: JSONArray()
            // At most the first 18 entries are examined, counting invalid ones; an id that fails
            // the pattern is skipped.
            repeat(minOf(savedRooms.length(), 18)) { index ->
                val item = savedRooms.getJSONObject(index)
                if (item.getString("id").matches(Regex("[A-Za-z0-9_-]{1,100}"))) rooms.add(HomeRoom(item.getString("id"), item.getString("name").take(60)))
            }
            val savedWindows = root.optJSONArray("windows") ?: JSONArray()
            repeat(minOf(savedWindows.length(), 1000)) { index ->
                val item = savedWindows.getJSONObject(index)
                val url = item.optString("url", "mouse://start")
                // Приватные окна отбрасываются, а файл затем перезаписывается без них.
                if (item.optBoolean("privateMode") || item.optBoolean("private")) { sanitize = true; return@repeat }
                // Windows are checked against rooms already loaded, so rooms must be read first;
                // windows in an unknown room are dropped.
                if (rooms.none { it.id == item.optString("roomId") }) return@repeat
                if (HomeUrls.safeToRemember(url)) windows.add(HomeWindow(item.getString("id"), item.getString("roomId"), false, url, item.optString("title").take(500), item.optBoolean("desktopMode")))
            }
            // Entries failing safeToRemember or pointing at the start page are skipped, while a
            // missing "id" or "url" throws and sends the whole read to the catch.
            fun readSites(data: JSONArray?, target: MutableList<SavedSite>, limit: Int) {
                repeat(minOf(data?.length() ?: 0, limit)) { index ->
                    val item = data!!.getJSONObject(index)
                    val url = item.getString("url")
                    if (HomeUrls.safeToRemember(url) && url != "mouse://start") target.add(SavedSite(item.getString("id"), url, item.optString("title").take(500), item.optLong("at")))
                }
            }
            readSites(root.optJSONArray("bookmarks"), bookmarks, 10000)
            readSites(root.optJSONArray("history"), history, 1000)
            val savedApps = root.optJSONArray("webApps") ?: JSONArray()
            repeat(minOf(savedApps.length(), 200)) { index ->
                val item = savedApps.getJSONObject(index)
                val start = item.getString("startUrl")
                val scope = item.getString("scope")
                if (start.startsWith("https://") && HomeUrls.origin(start) == HomeUrls.origin(scope) &&
                    HomeUrls.safeToRemember(start) && HomeUrls.safeToRemember(scope)
                ) webApps.add(InstalledWebApp(item.getString("id"), item.getString("name").take(100), start, scope))
            }
            activeRoomId = root.optString("activeRoom")
            activeWindowId = root.optString("activeWindow")
            // Если поле не заполнено, выбор берётся из сохранённого конверта синхронизации.
            val legacySyncEngine = root.optString("lastSyncableSearchEngine", "").ifBlank {
                root.optJSONObject("syncEnvelope")?.optJSONObject("search")?.optString("engine", "") ?: ""
            }
            searchSelection = SearchEngineSelection.restore(root.optString("search", "google"), legacySyncEngine)
            // Only the four known backgrounds are accepted; anything else becomes "dusk".
            background = root.optString("background", "dusk").takeIf { it in setOf("dusk", "sea", "aurora", "plain") } ?: "dusk"
            showRecent = root.optBoolean("showRecent", true)
            blockAds = root.optBoolean("blockAds", true)
            syncEnvelope = root.optJSONObject("syncEnvelope")
        } catch (e: Exception) {
            // Нечитаемый файл копируется рядом, чтобы следующая запись не уничтожила его без следа;
            // если копию сделать не удалось, запись приостанавливается.
            sanitize = false
            val damaged = store().baseFile
            if (damaged.exists()) try {
                val kept = File(damaged.parentFile, "${damaged.name}.recovery-${System.currentTimeMillis()}")
                damaged.copyTo(kept)
                recoveryNotice = text(
                    "Не все сохранённые окна удалось прочитать. Исходная копия сохранена на устройстве.",
                    "Some saved windows could not be read. The original copy is preserved on this device."
                )
            } catch (e: Exception) {
                storageBlocked = true
                storageError = text(
                    "Сохранённые данные не удалось прочитать. Они сохранены без изменений; запись приостановлена.",
                    "Saved data could not be read. It is preserved unchanged; writing is paused."
                )
            }
        }
        // Repair runs after both success and failure. Example: with no file, the result is one
        // room named in the current language and one start window in it.
        if (rooms.isEmpty()) rooms.add(HomeRoom(name = text("Мой Дом", "My Home")))
        if (rooms.none { it.id == activeRoomId }) activeRoomId = rooms.first().id
        if (windows.none { it.id == activeWindowId }) activeWindowId = windows.firstOrNull()?.id.orEmpty()
        // This fallback window is added without changed, so it reaches disk only with the next
        // save.
        if (activeWindowId.isEmpty()) HomeWindow(roomId = activeRoomId).also { windows.add(it); activeWindowId = it.id }
        privateMode = false
        // Rewrites the file only when private windows were dropped and no exception occurred, so
        // they do not stay on disk.
        if (sanitize) persist()
    }
}
