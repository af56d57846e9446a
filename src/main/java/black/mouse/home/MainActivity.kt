/*
 * The home screen's activity: it creates the home state, the Mouse ID account, the password vault
 * and its login delegate, the browser controller, the connection-request inbox and sync, restores
 * the home and shows HomeScreen. Downloads, uploads, privacy, appearance, web apps and external
 * links from the pages come back here.
 */
package black.mouse.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import android.app.AlertDialog
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import black.mouse.home.engine.HomeController
import black.mouse.home.engine.HomeUploadStore
import black.mouse.home.engine.canPresentPagePrompt
import black.mouse.home.flash.FlashDownloads
import black.mouse.home.flash.HomeConnectionInbox
import black.mouse.home.identity.HomeAccountRepository
import black.mouse.home.media.MediaSourceRoute
import black.mouse.home.model.HomeState
import black.mouse.home.model.HomeUrls
import black.mouse.home.model.InstalledWebApp
import black.mouse.home.search.SearchSuggestions
import black.mouse.home.sync.HomeConfigSync
import black.mouse.home.sync.HomeWorkspaceAdapter
import black.mouse.home.update.HomeUpdater
import black.mouse.home.ui.HomeScreen
import black.mouse.home.ui.showGlassDialog
import black.mouse.home.vault.LocalPasswordVault
import black.mouse.home.vault.VaultLoginDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FilePrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse
import org.mozilla.geckoview.WebResponse
import java.net.URI
import java.util.UUID

class MainActivity : FragmentActivity() {
    /**
     * Everything a page's file prompt needs to be answered later: the session and prompt it came
     * from, the result the page waits on, and the private mode when it was asked. validUpload
     * compares these with the current state before any files are handed over.
     */
    data class PendingUpload(
        val session: GeckoSession,
        val prompt: FilePrompt,
        val output: GeckoResult<PromptResponse>,
        val privateMode: Boolean,
    )

    /**
     * Pairs the response whose body waits to be written with the id of the HomeDownload entry that
     * tracks it, so saveDownload can update that entry once a location is chosen.
     */
    private class PendingDownload(val response: WebResponse, val key: String)

    lateinit var home: HomeState
        private set
    lateinit var account: HomeAccountRepository
        private set
    lateinit var controller: HomeController
        private set
    lateinit var vault: LocalPasswordVault
        private set
    lateinit var loginDelegate: VaultLoginDelegate
        private set
    lateinit var suggestions: SearchSuggestions
        private set
    /**
     * Set only at the end of restoreHome, on both the success and the failure path. Until then the
     * snapshot collector in onCreate does not sync the controller.
     */
    var accountReady by mutableStateOf(false)
        private set
    /**
     * True while the stored profile is an account profile that does not match the signed-in
     * account, or is any account profile after restoring failed. In that state openProfile is not
     * called and window changes do not reach the controller until authenticate clears it.
     */
    var startupLocked by mutableStateOf(false)
        private set
    var restorationError by mutableStateOf<String?>(null)
        private set
    var openUpdatesRequested by mutableStateOf(false)
        private set
    /**
     * The list is replaced as a whole, never changed in place, so Compose sees every change.
     * Entries are matched by id.
     */
    var downloads by mutableStateOf(listOf<HomeDownload>())
    /**
     * The preparation of the running upload. selectUpload cancels it when a newer prompt arrives.
     */
    internal var uploadPreparation: HomeUploadStore.Preparation? = null
    var preparingUpload: PendingUpload? = null
    var uploadJob: Job? = null
    val networkLearningEnabled = false
    private var inbox: HomeConnectionInbox? = null
    private val syncs = mutableMapOf<String, HomeConfigSync>()
    private var pendingDownload: PendingDownload? = null
    /**
     * One Android permission request waits at a time. A newer request rejects the older callback,
     * and the result handler clears the pair before it answers.
     */
    private var pendingPermissions: Pair<() -> Boolean, GeckoSession.PermissionDelegate.Callback>? = null

    private val createDocument = registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri -> saveDownload(uri) }
    private val openDocuments = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> prepareUpload(uris) }
    private val askPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { answers ->
        val (current, callback) = pendingPermissions ?: return@registerForActivityResult
        pendingPermissions = null
        // The request is granted only when at least one permission was asked, every one was
        // granted, and the stored check still holds when the answer comes back. An empty answer
        // map rejects.
        if (answers.isNotEmpty() && answers.values.all { it } && current()) callback.grant() else callback.reject()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The home screen draws under the system bars and pads itself by their insets.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        home = HomeState(this)
        account = HomeAccountRepository(this)
        // The vault starts on the stored profile. openProfile replaces it when the profile key
        // changes.
        vault = LocalPasswordVault(this, home.profileKey)
        // The delegate reads the vault, session, URL, mode and epoch through lambdas on every use,
        // so it follows later vault swaps and controller restarts. Because it is built before the
        // controller is assigned, these lambdas must not run before then.
        loginDelegate = VaultLoginDelegate(
            this,
            lifecycleScope,
            { vault },
            { controller.activeSession!! },
            { home.current?.url.orEmpty() },
            { home.privateMode },
            { unlockPasswordsOnCreate() },
            NotifyCallback(this),
            { controller.documentEpoch },
            { session -> canPresentPagePrompt(this, controller, session) },
        )
        (application as HomeApplication).runtime.autocompleteStorageDelegate = loginDelegate.storageDelegate
        // The controller is created after the login delegate. It must exist before readIntent,
        // which reaches controller.media.
        controller = createController()
        suggestions = SearchSuggestions(home)
        // The launching intent is read once the controller exists, since a media-source route
        // opens through it.
        readIntent(intent)
        setContent { HomeScreen(this) }
        // Restoring runs asynchronously, so the screen is shown before the account and vault are
        // ready. accountReady and startupLocked gate what it may do meanwhile.
        lifecycleScope.launch { restoreHomeOnCreate() }
        // A window changed in HomeState (opened from a list, closed, moved) reaches its session.
        lifecycleScope.launch { snapshotFlow { home.current }.collect { if (accountReady && !startupLocked) controller.sync() } }
    }

    /**
     * Wires the controller's page callbacks back to this activity. restartBrowserService also
     * calls it to build a replacement controller.
     */
    private fun createController(): HomeController {
        val app = application as HomeApplication
        return HomeController(
            this, home, app.runtime, app.filters,
            RequestDownloadCallback(this), ExternalLinkCallback(this), SelectUploadCallback(this),
            { MainActivityCredentialPrompts(this) },
            { permissions, current, callback ->
                pendingPermissions?.second?.reject()
                pendingPermissions = current to callback
                askPermissions.launch(permissions)
            },
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readIntent(intent)
    }

    private fun readIntent(intent: Intent) {
        // This only raises a flag. consumeUpdatePanelRequest lowers it again.
        if (intent.getBooleanExtra(EXTRA_OPEN_UPDATES, false)) openUpdatesRequested = true
        // A media-source route addressed to this controller's media owner selects that source's
        // window.
        MediaSourceRoute.sourceId(intent, controller.media.ownerId)?.let(controller::openMediaSource)
    }

    override fun onResume() {
        super.onResume()
        controller.media.onForegroundChanged(true)
        // An install permission granted in Android's settings shows once the app is back.
        HomeUpdater.refresh(this)
    }

    override fun onPause() {
        controller.media.onForegroundChanged(false)
        super.onPause()
    }

    override fun onDestroy() {
        // The inbox is closed first. The controller's close then releases every session.
        inbox?.close()
        controller.close()
        super.onDestroy()
    }

    fun notify(message: String) = runOnUiThread {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    fun completeWelcome() {
        home.completeWelcome()
    }

    fun consumeUpdatePanelRequest() {
        openUpdatesRequested = false
    }

    fun activeProfile(): String = home.profileKey

    // The actions below run on the main thread whichever scope launches them: after their IO work
    // they touch the controller, the inbox and the activity's state.
    /** Opens the home's profile: the signed-in account's, a guest's, or the locked screen. */
    suspend fun restoreHome(flag: Boolean = false) = withContext(Dispatchers.Main.immediate) {
        // The error is cleared first so that a retry starts without the previous message.
        restorationError = null
        try {
            account.initialize()
            val state = account.state.value
            // An account's profile key has the form account-<id>. With nobody signed in this is
            // null.
            val accountProfile = state.accountId?.let { "account-$it" }
            // account.refreshProfile is called only when flag is set and the state is already
            // authenticated.
            if (state.phase == "authenticated" && flag) account.refreshProfile()
            // For example, a stored key of account-7 with signed-in id 7 opens the profile. The
            // same key with id 9, or with nobody signed in, locks it. A guest key, which does not
            // start with account-, never locks.
            startupLocked = home.profileKey.startsWith("account-") && home.profileKey != accountProfile
            if (!startupLocked) openProfile()
        } catch (error: Exception) {
            // On failure an account profile stays locked because its owner could not be checked,
            // while a guest profile still opens. The message reaches the screen through
            // restorationError.
            restorationError = HomeAccountRepository.userMessage(error)
            startupLocked = home.profileKey.startsWith("account-")
            if (!startupLocked) openProfile()
        }
        accountReady = true
    }

    /** After a profile change: its vault, the controller's windows and the inbox. */
    private suspend fun openProfile() {
        // A changed profile gets a new vault. The old vault is locked first so its unlocked state
        // does not carry over.
        if (vault.profileKey != home.profileKey) {
            vault.lock()
            vault = LocalPasswordVault(this, home.profileKey)
        }
        vault.initialize()
        // A profile with no windows gets one non-private window, so the controller has something
        // to show.
        if (home.windows.isEmpty()) home.newWindow(false)
        controller.sync()
        // The first call creates and starts the inbox. Later calls only invalidate the existing
        // one.
        inbox?.invalidate() ?: run { inbox = HomeConnectionInbox(this).also { it.start() } }
    }

    suspend fun authenticate(number: Long?, name: String?, password: CharArray) = withContext(Dispatchers.Main.immediate) {
        // A null number means signing up, which needs a name; requireNotNull throws when the name
        // is null too.
        val result = if (number == null) account.signUp(requireNotNull(name), password) else account.signIn(number, password)
        home.switchProfile("account-${result.accountId}")
        startupLocked = false
        openProfile()
        // A vault not yet configured for this profile is set up from the password the account has
        // just accepted.
        if (!vault.state.value.configured) vault.initializeFromVerifiedAccountPassword(password)
        // This sync runs without force, so its errors stay silent.
        synchronize()
    }

    suspend fun signOut() = withContext(Dispatchers.Main.immediate) {
        account.signOut()
        home.switchProfile(home.newGuest())
        openProfile()
    }

    suspend fun synchronize(force: Boolean = false) = withContext(Dispatchers.Main.immediate) {
        // Private mode and guests, for whom configSync is null, skip syncing. force resumes the
        // sync and shows its errors; without force, failures pass silently.
        if (home.privateMode) return@withContext
        val sync = configSync() ?: return@withContext
        if (force) sync.resume()
        try {
            // The workspace is exported and merged by the sync. It is applied back only when
            // result.applied is true. controller.sync then loads the merged current window.
            val result = sync.synchronize(HomeWorkspaceAdapter(home).export(), apply = true)
            if (result.applied) HomeWorkspaceAdapter(home).apply(result.merged)
            controller.sync()
        } catch (error: Exception) {
            if (force) notify(HomeAccountRepository.userMessage(error))
        }
    }

    /** The signed-in account's sync for the home's profile, or null for a guest. */
    fun configSync(): HomeConfigSync? {
        val state = account.state.value
        if (state.phase != "authenticated" || home.profileKey != "account-${state.accountId}") return null
        // There is one HomeConfigSync per profile key, kept for the activity's lifetime, so
        // switching back to a profile reuses it.
        return syncs.getOrPut(home.profileKey) { HomeConfigSync(this, account, home.profileKey) }
    }

    suspend fun unlockPasswords(): Boolean {
        // The vault is captured once, so a profile switch during unlocking does not change which
        // vault the result describes.
        val current = vault
        if (current.state.value.unlocked) return true
        return try {
            // The order is biometrics when enabled, then the vault's own password when configured,
            // then the account password to set the vault up, and otherwise a guest vault with
            // biometrics. A closed password dialog returns false without a toast.
            when {
                current.state.value.biometricEnabled -> current.unlockWithBiometrics(this)
                current.state.value.configured -> current.unlock(askPassword() ?: return false)
                account.state.value.phase == "authenticated" -> current.initializeFromVerifiedAccountPassword(askPassword() ?: return false)
                else -> current.initializeGuestWithBiometrics(this)
            }
            // The answer comes from the vault's state afterwards, not from the unlock call's
            // return value.
            current.state.value.unlocked
        } catch (error: Exception) {
            // Any exception, including a wrong password, ends in this single toast and false.
            notify(home.text("Пароли не открылись", "The passwords did not unlock"))
            false
        }
    }

    /**
     * Suspends until one of the dialog's listeners resumes the continuation. A null result makes
     * unlockPasswords return false.
     */
    private suspend fun askPassword(): CharArray? = suspendCancellableCoroutine { continuation ->
        val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val dialog = AlertDialog.Builder(this)
            .setTitle(home.text("Пароль Mouse ID", "Mouse ID password"))
            .setView(input)
            .setPositiveButton("OK", PasswordConfirmListener(input, continuation))
            .setNegativeButton(home.strings.cancel, PasswordNegativeListener(input, continuation))
            .setOnCancelListener(PasswordDismissListener(input, continuation))
            .create()
        // The cancellation handler is registered before the dialog is shown, so cancelling while
        // the dialog is open reaches it.
        continuation.invokeOnCancellation(AskPasswordCancel(input, dialog))
        showGlassDialog(this, dialog)
    }

    fun privacyChanged() {
        // FLAG_SECURE keeps the window's content out of screenshots and the recent-apps preview
        // while private mode is on. The account and the controller then follow the new mode.
        if (home.privateMode) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        account.setPrivateMode(home.privateMode)
        controller.sync()
    }

    fun applyAppearance() {
        // There is one fixed background for the dark theme and one for the light theme. Both
        // system bars get the same color.
        val background = if (controller.dark) 0xFF25272C.toInt() else 0xFFF5F5F7.toInt()
        applySiteAppearance(background, background)
    }

    @Suppress("DEPRECATION")
    fun applySiteAppearance(top: Int, bottom: Int) {
        window.statusBarColor = top
        window.navigationBarColor = bottom
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // A luminance above 0.5 counts as a light background, which asks for dark system-bar
            // icons.
            isAppearanceLightStatusBars = androidx.core.graphics.ColorUtils.calculateLuminance(top) > 0.5
            isAppearanceLightNavigationBars = androidx.core.graphics.ColorUtils.calculateLuminance(bottom) > 0.5
        }
    }

    fun installCurrentApp() {
        // Both the current window and a manifest delivered by its page are required; without
        // either, nothing happens.
        val window = home.current ?: return
        val manifest = controller.manifests[window.id] ?: return
        try {
            val base = URI(window.url)
            val start = base.resolve(manifest.optString("start_url", window.url)).toString()
            val scope = base.resolve(manifest.optString("scope", "/")).toString()
            // The name falls back to the page title, then to the host of the start URL, and is cut
            // to 100 characters. Each install gets a fresh random id.
            home.saveWebApp(InstalledWebApp(UUID.randomUUID().toString(), manifest.optString("name", window.title.ifBlank { HomeUrls.host(start) }).take(100), start, scope))
            notify(home.text("Приложение добавлено", "App added"))
        } catch (error: Exception) {
            // A page URL or manifest value that cannot be parsed ends in this message.
            notify(home.text("Этот сайт нельзя добавить", "This site can't be added"))
        }
    }

    fun openInstalledWebApp(app: InstalledWebApp) = controller.open(app.startUrl, true, app.privateWindow)

    fun openFlashDownload(item: HomeDownload, folder: Boolean) {
        lifecycleScope.launch {
            try {
                // The intent is built on IO and used back on the main thread. A folder request
                // goes through FlashDownloads instead of startActivity.
                val intent = withContext(Dispatchers.IO) { openFlashIntent(item, folder) }
                if (folder) FlashDownloads.openFolder(this@MainActivity, intent) else startActivity(intent)
            } catch (error: Exception) {
                notify(home.text("Файл не открылся", "The file could not be opened"))
            }
        }
    }

    /** Asks where to save a page's download, then writes its body there. */
    fun requestDownload(session: GeckoSession, response: WebResponse) {
        // For example, the header attachment; filename="report.pdf" gives report.pdf. Without a
        // filename, the URL's last path segment is used, and failing that, download.
        val name = response.headers["Content-Disposition"]?.substringAfter("filename=", "")?.substringBefore(';')?.trim('"', ' ')?.takeIf { it.isNotEmpty() }
            ?: Uri.parse(response.uri).lastPathSegment?.takeIf { it.isNotBlank() } ?: "download"
        val item = HomeDownload(name, profileKey = home.profileKey, privateMode = home.privateMode)
        // The entry appears in the list at once, before any location is chosen.
        downloads = downloads + item
        // Only the latest request is kept until the picker answers.
        pendingDownload = PendingDownload(response, item.id)
        createDocument.launch(name)
    }

    private fun saveDownload(uri: Uri?) {
        // A result with nothing pending is dropped. Clearing the pending download first means each
        // one is answered once.
        val pending = pendingDownload ?: return
        pendingDownload = null
        fun update(change: (HomeDownload) -> HomeDownload) {
            downloads = downloads.map { if (it.id == pending.key) change(it) else it }
        }
        // A null uri means the picker was closed: the entry is marked cancelled and nothing is
        // written.
        if (uri == null) {
            update { it.copy(error = home.text("Отменено", "Cancelled")) }
            return
        }
        lifecycleScope.launch {
            try {
                // The body is written on IO. update runs after withContext returns, so the list is
                // replaced on the main thread.
                val written = withContext(Dispatchers.IO) { ResponseBodyWriter(pending.response, this@MainActivity, uri, pending.key).copy() }
                update { it.copy(written = written, complete = true, uri = uri) }
            } catch (error: Exception) {
                update { it.copy(error = home.text("Не удалось сохранить", "Could not save")) }
            }
        }
    }

    fun selectUpload(session: GeckoSession, prompt: FilePrompt, result: GeckoResult<PromptResponse>) {
        // A newer file prompt answers the older one with a dismissal and cancels its preparation,
        // rather than leaving the page waiting.
        preparingUpload?.let { it.output.complete(it.prompt.dismiss()) }
        uploadPreparation?.cancel()
        preparingUpload = PendingUpload(session, prompt, result, home.privateMode)
        // The page's accepted MIME types filter the picker. An empty or missing list allows any
        // type.
        openDocuments.launch(prompt.mimeTypes?.takeIf { it.isNotEmpty() } ?: arrayOf("*/*"))
    }

    private fun prepareUpload(uris: List<Uri>) {
        val pending = preparingUpload ?: return
        // An empty pick, or a prompt that no longer matches the current state, is dismissed.
        if (uris.isEmpty() || !validUpload(pending)) {
            pending.output.complete(pending.prompt.dismiss())
            preparingUpload = null
            return
        }
        val preparation = HomeUploadStore.Preparation()
        uploadPreparation = preparation
        // The preparation and its job are kept so that a later selectUpload can cancel them.
        uploadJob = lifecycleScope.launch {
            PrepareUploadTask((application as HomeApplication).uploads, uris, pending, preparation, this@MainActivity).run()
        }
    }

    fun validUpload(pending: PendingUpload): Boolean =
        preparingUpload === pending && controller.activeSession === pending.session && home.privateMode == pending.privateMode

    fun externalLink(site: String) {
        try {
            // CATEGORY_BROWSABLE limits the target to apps that accept links from a browser. When
            // no such app exists, the toast is shown.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(site)).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (error: Exception) {
            notify(home.text("Нет приложения для этой ссылки", "No app can open this link"))
        }
    }

    fun restartBrowserService() {
        // The old controller closes every session first. On sync, the new one reopens sessions for
        // the windows in HomeState, and the login delegate reaches the new controller through its
        // lambdas.
        controller.close()
        controller = createController()
        controller.sync()
    }

    companion object {
        /**
         * An intent extra that, when true, makes readIntent raise openUpdatesRequested.
         */
        const val EXTRA_OPEN_UPDATES = "openUpdates"
    }
}
