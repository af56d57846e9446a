/*
 * Joins the windows of HomeState to GeckoView sessions: one session per window, opened on the
 * application's runtime with the prompt, permission, media, appearance, bottom-menu, navigation,
 * progress and content delegates. Page status, the address draft, previews, site icons, web-app
 * manifests and the start-surface assistant state are kept here for the home screen.
 */
package black.mouse.home.engine

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import black.mouse.home.HomeApplication
import black.mouse.home.filter.FilterController
import black.mouse.home.media.HomeMediaController
import black.mouse.home.media.MediaGeckoSession
import black.mouse.home.model.HomeState
import black.mouse.home.model.HomeUrls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.Callback
import org.mozilla.geckoview.GeckoSession.PromptDelegate
import org.mozilla.geckoview.GeckoSessionSettings
import org.mozilla.geckoview.WebResponse
import java.io.File

/**
 * The constructor's callbacks lead back to the activity. download and externalLink are called from
 * the delegates here, while selectUpload, credentials and requestAndroid are passed on to the
 * prompt and permission delegates.
 */
class HomeController(
    private val activity: Activity,
    private val state: HomeState,
    private val runtime: GeckoRuntime,
    private val filters: FilterController,
    private val download: (GeckoSession, WebResponse) -> Unit,
    private val externalLink: (String) -> Unit,
    selectUpload: (GeckoSession, PromptDelegate.FilePrompt, GeckoResult<PromptDelegate.PromptResponse>) -> Unit,
    credentials: () -> PromptDelegate?,
    requestAndroid: (Array<String>, () -> Boolean, Callback) -> Unit,
) {
    /** Start-surface assistant: per-key open state, as the home screen's calls need it. */
    class Assistant {
        /**
         * A key mapped to true is open. clearResult removes the key, leaving it absent rather than
         * false.
         */
        val states = mutableStateMapOf<String, Boolean>()
        fun openAssistant(key: String) { states[key] = true }
        fun clearResult(key: String) { states.remove(key) }
    }

    /**
     * Carries one refreshPreviewCards call's arguments into RefreshPreviewCardsJob.
     */
    internal class PreviewCards(val keys: List<HomePreviewKey>, val preload: Boolean)

    /**
     * Coroutines here start on the main thread, where the Compose state maps they write are read.
     */
    private val scope: CoroutineScope = MainScope()
    /**
     * The profile the filter was last pointed at. null makes the first read of filter set it.
     */
    private var filterProfile: String? = null

    /** The filter, pointed at the home's current profile before every use. */
    val filter: FilterController
        get() = filters.also {
            if (filterProfile != state.profileKey) {
                it.setProfile(state.profileKey)
                filterProfile = state.profileKey
            }
        }
    /**
     * Media texts use the home state's text picker, so they follow its language.
     */
    val media = HomeMediaController(activity).also { it.text = state::text }
    val ai = Assistant()
    private val prompts = HomePrompts(activity, state, this, selectUpload, credentials)
    private val permissions = HomePermissions(activity, state, this, requestAndroid)
    private val appearance = HomePageAppearance()
    /**
     * The bottom menu asks for its owner through pageBottomMenuOwner each time, never holding a
     * session itself.
     */
    private val bottomMenu = HomePageBottomMenu(::pageBottomMenuOwner)
    /**
     * There is one session per window id. session() creates them lazily, and only closeSession
     * removes them.
     */
    private val sessions = mutableMapOf<String, MediaGeckoSession>()
    private val statuses = mutableStateMapOf<String, PageStatus>()
    private val icons = mutableStateMapOf<String, Bitmap>()
    private var view: HomeGeckoView? = null

    var activeSession by mutableStateOf<GeckoSession?>(null)
        private set
    /**
     * The active window's id, but only while a session is showing; the start page gives null.
     */
    val activeSessionId: String? get() = state.activeWindowId.takeIf { activeSession != null }
    /**
     * Bumped whenever the active session changes or navigates. It is handed to the login delegate
     * and the bottom-menu owner, so they can compare it with a value they saved earlier.
     */
    var documentEpoch = 0L
        private set
    var overviewVisible by mutableStateOf(false)
        private set
    var fullScreen by mutableStateOf(false)
        private set
    var ready by mutableStateOf(false)
        private set
    var startupError by mutableStateOf<String?>(null)
        private set
    /**
     * A window without status events yet gets a default PageStatus.
     */
    val currentStatus: PageStatus get() = statuses[state.activeWindowId] ?: PageStatus()
    val siteTopColor: Int? get() = appearance.colors(activeSession)?.top
    val siteBottomColor: Int? get() = appearance.colors(activeSession)?.bottom
    val security: Boolean get() = currentStatus.secure
    /**
     * The address field's text. sync and navigation overwrite it with the page URL unless the
     * overview is open.
     */
    private var draft by mutableStateOf("")
    val addressDraft: String get() = draft
    val manifests = mutableStateMapOf<String, JSONObject>()
    var browserControlsVisible by mutableStateOf(true)
        private set
    private var pinned by mutableStateOf(false)
    val browserControlsPinned: Boolean get() = pinned
    var pageRefreshing by mutableStateOf(false)
        private set
    var findVisible by mutableStateOf(false)
        private set
    private val controlsScroll = BrowserControlsScroll()

    /**
     * Stored previews live under noBackupFilesDir, which Android excludes from backups.
     */
    internal val previewStore = HomePreviewStore(File(activity.noBackupFilesDir, "previews"))
    internal val previewIo = Dispatchers.IO
    /**
     * Raised by every refresh and every release. RefreshPreviewCardsJob gets the number current at
     * its start.
     */
    internal var previewBatch = 0
    internal val previewKeys = mutableStateMapOf<String, HomePreviewKey>()
    internal val previews = mutableStateMapOf<String, Bitmap>()
    /**
     * Windows waiting to be drawn, consumed one at a time by startNextPreview.
     */
    internal val waitingPreviews = ArrayDeque<HomePreviewKey>()
    /**
     * The identity of the last caller of refreshPreviewCards. Only that caller can release the
     * cards.
     */
    private var previewOwner: Any? = null

    init {
        // The filter reports its own state; pages open on the runtime without waiting for it.
        try {
            filter.install(runtime)
            ready = true
        } catch (error: RuntimeException) {
            // On failure ready stays false and startupError holds the message.
            startupError = state.text("Браузер не запустился", "The browser did not start")
        }
    }

    /** Brings the sessions in step with HomeState: the active window's session loads its URL. */
    fun sync() {
        // Sessions whose windows no longer exist in HomeState are closed first.
        sessions.keys.filter { id -> state.windows.none { it.id == id } }.forEach(::closeSession)
        val window = state.current
        // A window at HomeUrls.START has no session, so the start page leaves activeSession null.
        val session = window?.takeIf { it.url != HomeUrls.START }?.let { session(it.id, it.privateMode) }
        // Switching sessions deactivates the old one, bumps the epoch, and shows the controls
        // again.
        if (session !== activeSession) {
            activeSession?.setActive(false)
            activeSession = session
            documentEpoch++
            controlsScroll.reset()
            browserControlsVisible = true
        }
        // The window's URL is loaded only when the session's URI differs, so repeated sync calls
        // do not reload the page; open handles a deliberate reload.
        if (session != null && window != null && session.getUri() != window.url) session.loadUri(window.url)
        if (!overviewVisible) draft = window?.url?.takeIf { it != HomeUrls.START }.orEmpty()
    }

    /**
     * A session is created on a window's first use and reused after that. Private mode is read
     * only at creation.
     */
    private fun session(windowId: String, privateMode: Boolean): MediaGeckoSession = sessions.getOrPut(windowId) {
        MediaGeckoSession(GeckoSessionSettings.Builder().usePrivateMode(privateMode).build()).also { session ->
            session.promptDelegate = prompts
            session.permissionDelegate = permissions
            session.navigationDelegate = Navigation(windowId)
            session.progressDelegate = Progress(windowId)
            session.contentDelegate = Content(windowId)
            session.scrollDelegate = Scroll()
            session.open(runtime)
            media.attach(session, windowId, privateMode, "", "")
            // Without a geometry extension, appearance and the bottom menu are not bound to this
            // session.
            filter.geometryExtension()?.let { extension ->
                appearance.bind(session, extension)
                bottomMenu.bind(session, extension)
            }
        }
    }

    private fun closeSession(windowId: String) {
        // Undoes what session() set up, drops the window's status and manifest, and releases the
        // uploads held for this session before closing it.
        val session = sessions.remove(windowId) ?: return
        media.detach(session)
        appearance.forget(session)
        bottomMenu.forget(session)
        statuses.remove(windowId)
        manifests.remove(windowId)
        (activity.application as HomeApplication).uploads.release(session)
        session.close()
    }

    private fun status(windowId: String, change: (PageStatus) -> PageStatus) {
        // Reads, changes and writes back the window's status, starting from a default. Assigning
        // the new value makes Compose see the change.
        statuses[windowId] = change(statuses[windowId] ?: PageStatus())
    }

    private inner class Navigation(private val windowId: String) : GeckoSession.NavigationDelegate {
        override fun onLocationChange(session: GeckoSession, url: String?, perms: MutableList<GeckoSession.PermissionDelegate.ContentPermission>, hasUserGesture: Boolean?) {
            // A null URL or about:blank leaves the status and the window as they were.
            if (url == null || url == "about:blank") return
            // Only the active session's navigation bumps the epoch.
            if (session === activeSession) documentEpoch++
            status(windowId) { it.copy(secure = url.startsWith("https://"), error = null) }
            // The title is cleared until onTitleChange brings the new one. The visit is recorded
            // now and updated when the title arrives.
            state.updateWindow(windowId) { it.copy(url = url, title = "") }
            state.windows.firstOrNull { it.id == windowId }?.let(state::rememberVisit)
            if (session === activeSession && !overviewVisible) draft = url
            appearance.documentStarted(session)
            bottomMenu.documentStarted(session)
            media.updateSource(session, state.windows.firstOrNull { it.id == windowId }?.title.orEmpty(), url)
        }

        override fun onCanGoBack(session: GeckoSession, canGoBack: Boolean) = status(windowId) { it.copy(back = canGoBack) }

        override fun onCanGoForward(session: GeckoSession, canGoForward: Boolean) = status(windowId) { it.copy(forward = canGoForward) }

        override fun onLoadRequest(session: GeckoSession, request: GeckoSession.NavigationDelegate.LoadRequest): GeckoResult<AllowOrDeny> {
            // The scheme is the text before the first colon, lower-cased; with no colon it is
            // empty. Only http, https, about and mouse load in the page. Anything else, such as
            // tel or mailto, goes to externalLink and is denied here.
            val scheme = request.uri.substringBefore(':', "").lowercase()
            if (scheme in setOf("http", "https", "about", "mouse")) return GeckoResult.fromValue(AllowOrDeny.ALLOW)
            externalLink(request.uri)
            return GeckoResult.fromValue(AllowOrDeny.DENY)
        }
    }

    private inner class Progress(private val windowId: String) : GeckoSession.ProgressDelegate {
        override fun onPageStart(session: GeckoSession, url: String) = status(windowId) { it.copy(loading = true, progress = 0) }

        override fun onProgressChange(session: GeckoSession, progress: Int) = status(windowId) { it.copy(progress = progress) }

        override fun onPageStop(session: GeckoSession, success: Boolean) {
            // Any session's page stop clears pageRefreshing, whether or not that session is
            // active.
            pageRefreshing = false
            status(windowId) { it.copy(loading = false, progress = 100) }
        }
    }

    private inner class Content(private val windowId: String) : GeckoSession.ContentDelegate {
        override fun onTitleChange(session: GeckoSession, title: String?) {
            // Titles are capped at 500 characters.
            state.updateWindow(windowId) { it.copy(title = title.orEmpty().take(500)) }
            // The newest visit is this page's: it takes the title the page brings.
            state.windows.firstOrNull { it.id == windowId }?.takeIf { it.url == state.history.firstOrNull()?.url }?.let(state::rememberVisit)
            media.updateSource(session, title.orEmpty(), state.windows.firstOrNull { it.id == windowId }?.url.orEmpty())
        }

        /**
         * A response the page cannot display becomes a download through the activity.
         */
        override fun onExternalResponse(session: GeckoSession, response: WebResponse) = download(session, response)

        override fun onFullScreen(session: GeckoSession, fullScreen: Boolean) {
            // Only the active session's full-screen changes are shown.
            if (session === activeSession) this@HomeController.fullScreen = fullScreen
        }

        override fun onWebAppManifest(session: GeckoSession, manifest: JSONObject) {
            // Kept per window until the window's session closes. installCurrentApp reads it.
            manifests[windowId] = manifest
        }
    }

    /** The page's scroll hides the controls once a gesture settles; pinned controls stay shown. */
    private inner class Scroll : GeckoSession.ScrollDelegate {
        override fun onScrollChanged(session: GeckoSession, scrollX: Int, scrollY: Int) {
            // Scrolling in background sessions is ignored.
            if (session !== activeSession) return
            controlsScroll.scroll(scrollY)
            // During a touch the controls follow the scroll position live. Once the gesture ends,
            // settle decides.
            if (view?.pointerGestureActive == true) browserControlsVisible = pinned || controlsScroll.visible
            else settleBrowserControls()
        }
    }

    private fun settleBrowserControls() {
        browserControlsVisible = pinned || controlsScroll.settle()
    }

    /**
     * null while the overview covers the page.
     */
    fun visibleBrowserView(): HomeGeckoView? = view?.takeIf { !overviewVisible }

    /**
     * A later call replaces the stored view and its hooks.
     */
    fun attachView(view: HomeGeckoView) {
        this.view = view
        view.onPointerGestureChanged = { active -> if (!active) settleBrowserControls() }
        view.onControlsReveal = ::showBrowserControls
    }

    fun pageBottomMenuOwner(): HomePageBottomMenu.Owner? {
        val session = activeSession ?: return null
        // Returns null unless the attached view shows the active session, so the menu is never
        // built for a view bound to another session.
        val view = view?.takeIf { it.session === session } ?: return null
        return HomePageBottomMenu.Owner(session, view, state.activeWindowId, state.profileKey, state.privateMode, documentEpoch, documentEpoch, view.sessionBindingEpoch)
    }

    /** The home's theme, with "system" following the device's night mode. */
    val dark: Boolean
        get() = state.theme == "dark" || (state.theme == "system" &&
            activity.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES)

    fun applyTheme() = appearance.setDark(dark)

    fun setAddressDraft(value: String) {
        draft = value
    }

    fun clearAddressDraft() {
        draft = ""
    }

    /** Turns the draft into an address or a search with the chosen engine and opens it here. */
    fun submitAddress() {
        // When HomeUrls.address gives null, nothing opens and the draft stays as typed.
        val url = HomeUrls.address(addressDraft, state.searchEngine) ?: return
        open(url)
    }

    /**
     * A new window is made when one is asked for, when there is none, or when its private mode
     * differs; otherwise the current window's URL is replaced. For example, a private open from a
     * normal window creates a private window.
     */
    fun open(url: String, newWindow: Boolean = false, privateWindow: Boolean = state.privateMode) {
        val current = state.current
        // The page already shown, submitted again, is reloaded.
        val reload = !newWindow && current?.privateMode == privateWindow && activeSession?.uri == url
        // reload is worked out before the window changes. Afterwards sync skips loading because
        // the URI already matches, so reload() is what refreshes the page.
        if (newWindow || current == null || current.privateMode != privateWindow) state.newWindow(privateWindow, url)
        else state.updateWindow(current.id) { it.copy(url = url) }
        overviewVisible = false
        sync()
        if (reload) reload()
    }

    fun openPageHistoryUrl(url: String) = open(url)

    fun select(id: String) {
        // Selecting a window also closes the overview before syncing.
        state.selectWindow(id)
        overviewVisible = false
        sync()
    }

    fun back() {
        // Back leaves full screen first. Otherwise it navigates back only when the page reports
        // that it can.
        when {
            fullScreen -> fullScreen = false
            currentStatus.back -> activeSession?.goBack()
        }
    }

    fun closePrivate() {
        state.endPrivate()
        // sync closes the sessions of the windows that endPrivate removed.
        sync()
    }

    /**
     * Marks the active window as loading before the session reports anything.
     */
    fun beginLoading() = status(state.activeWindowId) { it.copy(loading = true) }

    fun reload() {
        // Cleared again by the next onPageStop.
        pageRefreshing = true
        activeSession?.reload()
    }

    fun stopLoading() {
        activeSession?.stop()
    }

    fun reloadFromOrigin() {
        pageRefreshing = true
        // Reloads while bypassing the cache.
        activeSession?.reload(GeckoSession.LOAD_FLAGS_BYPASS_CACHE)
    }

    fun reloadHomeSurface() {
        // Clears the status error, makes sure the right session is current, then reloads it.
        status(state.activeWindowId) { it.copy(error = null) }
        sync()
        reload()
    }

    /** Opens the find bar on a fresh search; closing it clears the page's results. */
    fun openFind() {
        // Earlier results are cleared before the bar opens.
        activeSession?.finder?.clear()
        findVisible = true
    }

    fun closeFind() {
        findVisible = false
    }

    /** The reader is marked on the page status; the original page comes back on reopen. */
    fun openReaderWithAi() = status(state.activeWindowId) { it.copy(error = "READER-MODE") }

    fun reopenOriginalFromReader() = reloadHomeSurface()

    fun showBrowserControls() {
        // Resets scroll tracking too, so the next scroll starts from shown controls.
        controlsScroll.show()
        browserControlsVisible = true
    }

    fun setBrowserControlsPinned(pinned: Boolean) {
        this.pinned = pinned
        showBrowserControls()
    }

    fun showOverview() {
        overviewVisible = true
    }

    fun showCurrentPage() {
        overviewVisible = false
        sync()
    }

    fun toggleOverview() = if (overviewVisible) showCurrentPage() else showOverview()

    fun openMediaSource(id: String) {
        // An unknown id does nothing; otherwise the source's window is selected.
        val source = media.source(id) ?: return
        select(source.windowId)
    }

    fun requestIcon(url: String) {
        // The icon is fetched from the origin's /favicon.ico. Once an icon is stored, that origin
        // is not fetched again. A failed load stores nothing, so a later call tries again.
        val origin = HomeUrls.origin(url) ?: return
        if (origin in icons) return
        scope.launch {
            val bitmap = kotlinx.coroutines.withContext(Dispatchers.IO) { RequestIconBitmap(url, "$origin/favicon.ico").load() }
            if (bitmap != null) icons[origin] = bitmap
        }
    }

    fun iconForUrl(url: String): Bitmap? = HomeUrls.origin(url)?.let(icons::get)

    fun captureCurrentPreview() {
        val view = view ?: return
        val key = state.current?.let { HomePreviewKey.of(state.profileKey, it) } ?: return
        // A view that has not been laid out, with zero width or height, is skipped.
        if (view.width <= 0 || view.height <= 0) return
        val (width, height) = previewSize()
        HomePagePreviewCapture.capture(view, Rect(0, 0, view.width, view.height), width, height) { bitmap -> bitmap?.let { keepPreview(key, it) } }
    }

    /** The page's size scaled into the 360×720 preview bounds. */
    private fun previewSize(): Pair<Int, Int> {
        val view = view?.takeIf { it.width > 0 && it.height > 0 } ?: return 360 to 640
        // For example, a 1080×2160 view gives width 360 and height 2160·360/1080 = 720. A
        // 1080×2400 view gives 800, which is capped to 720. Without a laid-out view the size is
        // 360×640.
        val width = minOf(360, view.width)
        return width to minOf(720, view.height * width / view.width)
    }

    /** Keeps a capture that shows more than a blank fill, then recycles it. */
    private fun keepPreview(key: HomePreviewKey, bitmap: Bitmap) {
        try {
            val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            // The capture is also dropped when its window has moved to another URL or profile
            // since capturing began.
            if (previewHasContent(pixels) && ownsPreview(key)) retainPreview(key, bitmap, true)
        } finally {
            // The capture is recycled in every case; retainPreview keeps its own copy.
            bitmap.recycle()
        }
    }

    /** Loads the stored previews of keys for the overview card owner; preload queues the rest. */
    fun refreshPreviewCards(owner: Any?, keys: List<HomePreviewKey>, preload: Boolean) {
        previewOwner = owner
        // Each call takes ownership and a new batch number, which the job receives.
        val batch = ++previewBatch
        scope.launch { RefreshPreviewCardsJob(PreviewCards(keys, preload), batch, this@HomeController).run() }
    }

    fun releasePreviewCards(owner: Any?) {
        // Only the current owner can release. Releasing bumps the batch so running work can see it
        // is outdated, and it empties the queue.
        if (owner !== previewOwner) return
        previewOwner = null
        previewBatch++
        waitingPreviews.clear()
    }

    internal fun ownsPreview(key: HomePreviewKey): Boolean =
        key.profile == state.profileKey && state.windows.any { it.id == key.window && it.url == key.url }

    internal fun previewOwnerReady(): Boolean = previewOwner != null

    internal fun retainPreview(key: HomePreviewKey, bitmap: Bitmap, fresh: Boolean) {
        // A copy is stored and the bitmap it replaces is recycled, so the caller may recycle its
        // own.
        previews.put(key.window, bitmap.copy(Bitmap.Config.ARGB_8888, false))?.recycle()
        previewKeys[key.window] = key
        // Only fresh captures are encoded and written on IO. With fresh false, nothing is written.
        if (fresh) scope.launch(previewIo) {
            // The map is read at write time, so a preview removed in the meantime is not written.
            PreviewEncoder(previews[key.window] ?: return@launch).encode()?.let { PreviewWriter(this@HomeController, key, it).write() }
        }
    }

    /**
     * The page on screen is copied from its view; a waiting window with a live session is drawn
     * into a preview surface and captured from its display, then the next one. A window without a
     * session keeps its stored preview.
     */
    internal fun startNextPreview() {
        // Walks the queue recursively until one window needs drawing or the queue is empty. Each
        // capture's completion calls this again.
        val key = waitingPreviews.removeFirstOrNull() ?: return
        val session = sessions[key.window]
        if (key.window == state.activeWindowId) captureCurrentPreview()
        // The active window, windows without a session, and windows whose URL or profile moved on
        // are skipped.
        if (key.window == state.activeWindowId || session == null || !ownsPreview(key)) return startNextPreview()
        val (width, height) = previewSize()
        // If the surface cannot be made, the window is skipped and the next one is tried.
        val surface = try { HomePreviewSurface(session, width, height) } catch (error: RuntimeException) { return startNextPreview() }
        // An inactive session does not paint; it is active only while it is drawn.
        session.setActive(true)
        // Runs once per capture, on success or failure. It deactivates the session and frees the
        // surface before moving on.
        val done = { bitmap: Bitmap? ->
            session.setActive(false)
            surface.close()
            bitmap?.let { keepPreview(key, it) }
            startNextPreview()
        }
        surface.display.capturePixels().accept({ done(it) }, { done(null) })
    }

    fun close() {
        // Closes every session, then the media, appearance and bottom-menu helpers.
        // restartBrowserService builds a new controller afterwards.
        sessions.keys.toList().forEach(::closeSession)
        media.dispose()
        appearance.close()
        bottomMenu.close()
    }
}
