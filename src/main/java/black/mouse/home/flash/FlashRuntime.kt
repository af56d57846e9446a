/*
 * Runs one Flash file-transfer session inside a WebView. The WebView loads only bundled assets
 * from a fixed https origin and talks to native code through a JavaScript bridge. Each message the
 * page posts is parsed on a main-thread coroutine scope. Block-level file actions go to
 * dispatchFile, and everything else goes to dispatch, which handles signalling, identity,
 * accounts, pickers and transfer state; the answer returns through MouseFlashReply with the
 * request id. Peer trust builds in steps: identity-verify fills proven and provenTranscripts,
 * account-verify fills verified, and binding a peer or request requires them to agree.
 * attach/detach move the WebView between activities, and shutdown tears everything down once,
 * guarded by disposed.
 */
package black.mouse.home.flash

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import black.mouse.home.identity.AccountException
import black.mouse.home.identity.AccountProof
import black.mouse.home.identity.HomeAccountRepository
import black.mouse.home.identity.HomeCrypto

import java.io.ByteArrayInputStream
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the WebView, the bridge, the per-session trust maps and the transfer flags for one profile;
 * owner supplies assets, preferences, foreground state and progress reporting.
 */
class FlashRuntime(
    private val owner: FlashService,
    val profileKey: String,
    intent: Intent,
) {
    /**
     * Copied from the owner, and the init block refuses to build a runtime unless it is "files".
     */
    val surface: String = owner.surface
    /**
     * Snapshot of the last account-request-bind that passed every check; data-class equality lets
     * an identical repeat skip the accounts.requestBind round trip.
     */
    private data class RequestBinding(
        val requestId: String,
        val peerDeviceId: String,
        val transcriptHash: String,
        val roomId: String,
    )

    /**
     * SupervisorJob keeps one failing message coroutine from cancelling the others; the whole
     * scope is cancelled only in shutdown.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val repository = HomeAccountRepository(owner)
    /**
     * The WebView is built on this wrapper, so its base can switch between the current activity
     * and the application context without recreating the view.
     */
    private val contextWrapper = MutableContextWrapper(owner.applicationContext)
    /**
     * Weak so a finished activity is not kept alive; host.get() returning null means no activity
     * is attached.
     */
    private var host = WeakReference<FlashActivity?>(null)
    private val signal = SignalClient()
    private val accounts = FlashAccounts(owner, repository, signal)
    internal lateinit var files: FlashFiles
    val content: WebView
    /**
     * deviceId to the public key that passed identity-verify; cleared on create/join and shutdown.
     */
    private val proven = ConcurrentHashMap<String, String>()
    /**
     * deviceId to the transcriptHash that the same identity-verify covered; account-request-bind
     * requires the submitted transcript to match it.
     */
    private val provenTranscripts = ConcurrentHashMap<String, String>()
    /**
     * deviceId to the account-verify result plus the peer's publicKey, so later checks can compare
     * it with proven.
     */
    private val verified = ConcurrentHashMap<String, JSONObject>()
    /**
     * Set only by approvePeer; read on "finish" to decide whether the peer's account is
     * remembered.
     */
    private var currentPeer: String? = null
    private val origin = "https://flash.mouse.invalid"
    private val bridgeName = "MouseFlashBridge"
    private val theme =
        when (intent.getStringExtra("theme")) {
            "light" -> "light"
            else -> "dark"
        }
    /**
     * Sent to the page as the single entry of stunServers in the config reply.
     */
    private var stun = "stun:stun.example:3478"
    /**
     * The suspended pick() call waiting for pickerResult; non-null means a picker is open and
     * another pick is refused.
     */
    internal var picker: CancellableContinuation<List<Uri>>? = null
    /**
     * Changed by setTransferring and shutdown; it gates progress updates, forget-transfer, screen
     * lock and new create/join signalling.
     */
    @Volatile var activeTransfer = false
        private set
    /**
     * Room id from the last create/join reply, normalised through a 16-byte decode;
     * account-request-bind needs it.
     */
    @Volatile private var activeRoomId: String? = null
    /**
     * Selector key and id recorded on "finish", for example ("sourceId", id). setTransferring
     * clears it. transfer-session-closed must present the same pair, and requestPause shuts down
     * instead of pausing while it is set.
     */
    @Volatile private var finishedCapability: Pair<String, String>? = null
    @Volatile private var requestBinding: RequestBinding? = null
    /**
     * Count of bridge messages accepted but not yet finished; post drops new messages above 12.
     */
    internal val pending = AtomicInteger()
    @Volatile var disposed = false
        private set
    val hasActiveSession get() = activeTransfer

    /**
     * Abandoned files are cleaned before FlashFiles is built, and the bridge is registered inside
     * createWebView before loadUrl, so the page never runs without it.
     */
    init {
        check(surface == "files")
        FlashFiles.cleanAbandoned(owner)
        files = FlashFiles(owner, profileKey)
        content = createWebView()
        content.loadUrl("$origin/index.html")
    }

    /**
     * Precondition: not disposed and the stored profile still equals profileKey; otherwise
     * checkProfile throws. The view is pulled out of any previous parent so the caller can add it
     * to the new activity.
     */
    fun attach(activity: FlashActivity) {
        check(!disposed)
        checkProfile()
        (content.parent as? ViewGroup)?.removeView(content)
        contextWrapper.setBaseContext(activity)
        host = WeakReference(activity)
        content.onResume()
        updateScreenLock()
    }

    /**
     * Calls from an activity that is no longer the host are ignored, so a late detach cannot
     * unhook a newer activity. With no activity left, a running transfer is paused when
     * owner.foreground is false.
     */
    fun detach(activity: FlashActivity) {
        if (host.get() !== activity) return
        (content.parent as? ViewGroup)?.removeView(content)
        host.clear()
        contextWrapper.setBaseContext(owner.applicationContext)
        if (activeTransfer && !backgroundActive) requestPause()
    }

    /**
     * Throws IllegalStateException when disposed or when the "profile" preference no longer equals
     * profileKey. Its Cyrillic message passes through safeError unchanged.
     */
    internal fun checkProfile() {
        check(
            !disposed &&
                owner.getSharedPreferences("mouse-home-preferences", Context.MODE_PRIVATE)
                    .getString("profile", null) == profileKey,
        ) { "Передача приостановлена после смены Дома." }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): WebView {
        val view = WebView(contextWrapper)
        view.id = View.generateViewId()
        view.tag = "mouse_flash_native"
        WebView.setWebContentsDebuggingEnabled(false)
        view.setBackgroundColor(Color.parseColor(if (theme == "light") "#F5F5F7" else "#25272C"))
        view.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        view.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            domStorageEnabled = false
            databaseEnabled = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            saveFormData = false
            mediaPlaybackRequiresUserGesture = true
        }
        CookieManager.getInstance().setAcceptCookie(false)
        view.webChromeClient = object : WebChromeClient() {}
        view.webViewClient =
            object : WebViewClient() {
                // Any page start other than the exact index URL ends the whole runtime, not just
                // the navigation.
                override fun onPageStarted(webView: WebView, url: String?, favicon: Bitmap?) {
                    if (url != "$origin/index.html") shutdown()
                }

                // Serves only the bundled Flash assets; every other request is blocked.
                override fun shouldInterceptRequest(webView: WebView, request: WebResourceRequest): WebResourceResponse? {
                    val uri = request.url
                    // Strips the leading slash and an optional "flash/" so both forms hit the
                    // allow-list. For example "/flash/native.js" becomes "native.js" and is served
                    // from "flash/native.js", while "/index.html" maps to "flash/index.html".
                    val requested = uri.path?.removePrefix("/")?.removePrefix("flash/")
                    val path = when {
                        uri.path?.removePrefix("/") == "index.html" -> "flash/index.html"
                        requested in ASSETS -> "flash/$requested"
                        else -> null
                    }
                    // Every condition must pass: GET only, exact scheme and host, no explicit port
                    // (-1), no user info, no query, and an allow-listed path. Anything else gets
                    // an empty 403.
                    if (
                        request.method != "GET" ||
                        uri.scheme != "https" ||
                        uri.host != "flash.mouse.invalid" ||
                        uri.port != -1 ||
                        uri.userInfo != null ||
                        uri.query != null ||
                        path == null
                    ) {
                        return WebResourceResponse(
                            "text/plain",
                            "UTF-8",
                            403,
                            "Blocked",
                            emptyMap(),
                            ByteArrayInputStream(ByteArray(0)),
                        )
                    }
                    // A missing or unreadable asset ends in the same empty 403 as a rejected URL.
                    return try {
                        WebResourceResponse(
                            when {
                                path.endsWith(".html") -> "text/html"
                                path.endsWith(".css") -> "text/css"
                                else -> "text/javascript"
                            },
                            "UTF-8",
                            200,
                            "OK",
                            mapOf(
                                "Cache-Control" to "no-store",
                                "X-Content-Type-Options" to "nosniff",
                                "Content-Security-Policy" to
                                    "default-src 'none'; script-src 'self'; style-src 'self'; img-src data:; " +
                                    "connect-src 'none'; frame-src 'none'; object-src 'none'; base-uri 'none'; " +
                                    "form-action 'none'",
                            ),
                            owner.assets.open(path),
                        )
                    } catch (_: Exception) {
                        WebResourceResponse(
                            "text/plain",
                            "UTF-8",
                            403,
                            "Blocked",
                            emptyMap(),
                            ByteArrayInputStream(ByteArray(0)),
                        )
                    }
                }

                // Returning true cancels every navigation the page attempts.
                override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean = true
            }
        // Exposes NativeBridge.post to page scripts as MouseFlashBridge.post; shutdown removes it
        // before destroying the view.
        view.addJavascriptInterface(NativeBridge(), bridgeName)
        return view
    }

    private inner class NativeBridge {
        @JavascriptInterface
        fun post(raw: String) {
            if (disposed || raw.length > 2 * 1024 * 1024) return
            // Counts first, then checks, so concurrent posts cannot all slip under the limit. The
            // 13th message in flight is undone and dropped, and the page gets no reply for it.
            val queued = pending.incrementAndGet()
            if (queued > 12) {
                pending.decrementAndGet()
                return
            }
            scope.launch {
                postRaw(raw)
            }
        }
    }

    /**
     * bind-peer checks the peer before files.call, so an unproven device is refused before any
     * file work. The transfer is marked active only after the call succeeds. pause clears it only
     * after its call returns.
     */
    internal suspend fun dispatchFile(action: String, p: Map<String, Any?>): Any {
        if (action == "bind-peer") approvePeer(Wire.id(p["peerDeviceId"]))
        val result = files.call(action, p)
        if (action == "bind-peer") setTransferring(true)
        if (action == "finish") {
            // sourceId wins when both keys are present; the chosen pair is what
            // transfer-session-closed must later repeat.
            val capability = if (p.containsKey("sourceId")) "sourceId" else "receiveId"
            finishedCapability = capability to Wire.id(p[capability])
            currentPeer?.let { peer ->
                val account = verified[peer]
                // The account is remembered only when the certificate's key equals the key proven
                // by identity-verify. A copy without publicKey is stored, so the cached
                // certificate is left untouched.
                if (account != null && proven[peer] == account.getString("publicKey")) {
                    val public = JSONObject(account.toString()).also { it.remove("publicKey") }
                    accounts.remember(public)
                }
            }
        }
        if (action == "pause") setTransferring(false)
        return result
    }

    /**
     * Each branch returns the value that postMessage serialises; thrown exceptions become error
     * replies through safeError.
     */
    internal suspend fun dispatch(action: String, p: JSONObject): Any? =
        when (action) {
            "config" -> {
                val accountSnapshot = accounts.snapshot()
                // An account profile must match the signed-in account. For example, profileKey
                // "account-42" needs accountId 42 in the snapshot; a missing snapshot or any other
                // id fails.
                if (profileKey.startsWith("account-") && (accountSnapshot == null || profileKey != "account-${accountSnapshot.getLong("accountId")}")) {
                    error("Подтвердите вход в Mouse ID перед открытием Флэш.")
                }
                JSONObject()
                    .put("device", repository.identity.identity())
                    .put("broker", signal.origin())
                    .put("surface", surface)
                    .put("stunServers", JSONArray().put(JSONObject().put("urls", stun)))
                    .put("freeLimitBytes", FlashFiles.LIMIT)
                    .put("blockBytes", FlashFiles.BLOCK)
                    .put("panel", true)
                    .put("theme", theme)
                    .put("account", accountSnapshot ?: JSONObject.NULL)
                    .put("locale", if (owner.getSharedPreferences("mouse-home-preferences", Context.MODE_PRIVATE).getString("language", "ru") == "ru") "ru" else "en")
                    .put("nativeTransferStatus", true)
                    .put("nativeTransferLifecycle", true)
                    .put("flashPerformance", JSONObject().put("version", 1))
                    .put("connectionRequests", JSONObject().put("version", 1))
                    .put("receivedFolder", true)
            }
            "signal" -> {
                // create and join start a new session, so every trust map, the peer, the room and
                // the request binding are reset. This is refused while a transfer is active.
                val create = p.getString("operation") in setOf("create", "join")
                if (create) {
                    check(!hasActiveSession)
                    proven.clear()
                    provenTranscripts.clear()
                    verified.clear()
                    currentPeer = null
                    activeRoomId = null
                    requestBinding = null
                }
                // Signal calls run one at a time. The payload is reparsed with a 160 KiB cap, and
                // roomId must decode to exactly 16 bytes before it is re-encoded into
                // activeRoomId.
                signalMutex.withLock {
                    val result = signal.call(Wire.parse(p.toString(), 160 * 1024))
                    if (create) activeRoomId = Wire.b64(Wire.un64(result["roomId"], 16, 16))
                    result
                }
            }
            "identity-verify" -> {
                // Keys by the deviceId that verify returns, not one taken from the request, and
                // records both the identity's public key and the transcript it signed.
                repository.identity.verify(p.getJSONObject("identity"), p.getString("transcriptHash"), p.getString("signature"))
                    .also {
                        proven[it.getString("deviceId")] = p.getJSONObject("identity").getString("publicKey")
                        provenTranscripts[it.getString("deviceId")] = p.getString("transcriptHash")
                    }
            }
            "identity-sign" -> JSONObject().put("signature", repository.identity.sign(p.getString("transcriptHash"))).put("deviceId", repository.identity.deviceId)
            "account-request-create" -> {
                // Only file-transfer requests can be created from this surface.
                require(p.getString("purpose") == "files")
                accounts.requestCreate(p)
            }
            "account-request-cancel" -> accounts.requestCancel(p)
            "account-requests" -> {
                // Takes no arguments; any key in the payload is rejected.
                require(p.length() == 0)
                accounts.requests()
            }
            "account-send" -> accounts.send(p)
            "account-request-decision" -> accounts.requestDecision(p, "files")
            "account-incoming" -> accounts.incoming()
            "account-presence" -> accounts.presence()
            "account-devices" -> accounts.lookup(p.getLong("accountId"))
            "account-policy" -> {
                require(p.length() == 0)
                accounts.requestPolicy()
            }
            "account-verify" -> {
                // A null certificate yields null and records nothing. Otherwise the verified
                // result is copied with the identity's publicKey added, for later comparison with
                // proven.
                if (p.isNull("certificate")) null else accounts.verifyPeer(p.getJSONObject("certificate"), p.getJSONObject("identity")).also {
                    verified[it.getString("deviceId")] = JSONObject(it.toString()).put("publicKey", p.getJSONObject("identity").getString("publicKey"))
                }
            }
            "account-request-bind" -> {
                // The payload must contain exactly these three keys. Peer id and transcript are
                // normalised, and the peer must already be in verified, with its proven key and
                // proven transcript both matching.
                require(p.keys().asSequence().toSet() == setOf("requestId", "peerDeviceId", "transcriptHash"))
                val peer = Wire.id(p.getString("peerDeviceId"))
                val transcript = Wire.hash(p.getString("transcriptHash"))
                val room = activeRoomId ?: error("Откройте новое подключение.")
                val certificate = verified[peer] ?: error("Mouse ID собеседника ещё не подтверждён.")
                check(
                    proven[peer] == certificate.getString("publicKey") &&
                        provenTranscripts[peer] == transcript,
                )
                val binding = RequestBinding(
                    FlashConnectionProof.requestId(p.getString("requestId")),
                    peer,
                    transcript,
                    room,
                )
                // Identical bindings skip the server call. After the suspending requestBind,
                // profile, room, key and transcript are re-checked, because a create/join or
                // shutdown may have reset them meanwhile; only then is the binding stored.
                if (requestBinding != binding) {
                    accounts.requestBind(p, room, certificate, "files")
                    checkProfile()
                    check(
                        activeRoomId == room &&
                            proven[peer] == certificate.getString("publicKey") &&
                            provenTranscripts[peer] == transcript,
                    )
                    requestBinding = binding
                }
                JSONObject().put("ok", true)
            }
            "remove-contact" -> accounts.removeContact(p.getLong("accountId"))
            "list-contacts" -> accounts.contacts()
            "copy-invite" -> {
                // The invite must parse before it reaches the clipboard; the clipboard is set on
                // Main.
                val invite = p.getString("text")
                accounts.parseInvite(invite)
                withContext(Dispatchers.Main) {
                    val clipboard = owner.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Приглашение Флэш", invite))
                }
                JSONObject().put("ok", true)
            }
            "choose-source" ->
                files.select(
                    pick(
                        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "*/*"
                            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        },
                    ),
                )
            "choose-folder" ->
                files.selectFolder(
                    pick(
                        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    ).single(),
                )
            "choose-destination" -> {
                // The peer must be proven before any folder is picked or handed to files.
                val peer = p.getString("peerDeviceId")
                approvePeer(peer)
                val resumed = if (p.optBoolean("resume")) files.resumeTree(p.getJSONObject("manifest").getString("transferId")) else null
                // Reuse the saved folder only while its read/write grant is still persisted.
                val destination =
                    resumed
                        ?.takeIf { saved ->
                            owner.contentResolver.persistedUriPermissions.any { permission ->
                                permission.uri == saved && permission.isReadPermission && permission.isWritePermission
                            }
                        }
                        ?: pick(
                            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                                addFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
                                )
                                resumed?.let { putExtra(DocumentsContract.EXTRA_INITIAL_URI, it) }
                            },
                        ).single()
                // The manifest payload is reparsed with a 2 MiB cap, and the transfer is marked
                // active only after files.destination succeeds.
                val result = files.destination(Wire.parse(p.toString(), 2 * 1024 * 1024), destination)
                setTransferring(true)
                result
            }
            "resume-source" -> files.resumeSource(p.getString("transferId"))
            "list-resumable" -> files.resumable()
            "list-completed" -> files.completed()
            "open-received-folder" -> {
                // Only a transferId is accepted. Opening needs the same profile and a live,
                // focused host activity, checked on Main right before the folder opens.
                require(p.keys().asSequence().toSet() == setOf("transferId"))
                val downloads = FlashDownloads(owner, profileKey)
                downloads.refresh()
                val intent = downloads.folderIntent(Wire.id(p.getString("transferId")), null)
                withContext(Dispatchers.Main) {
                    checkProfile()
                    val activity = host.get()
                    check(activity != null && !activity.isFinishing && !activity.isDestroyed && activity.window.decorView.hasWindowFocus()) {
                        "Открой Флэш, чтобы перейти в папку получения."
                    }
                    FlashDownloads.openFolder(activity, intent)
                }
                JSONObject().put("ok", true)
            }
            "forget-transfer" -> {
                // Transfer records cannot be forgotten while a transfer is running.
                check(!activeTransfer)
                files.forget(p.getString("transferId"), p.getString("role"))
                JSONObject().put("ok", true)
            }
            "transfer-status" -> {
                val bytes = p.getLong("transferred")
                val total = p.getLong("totalBytes")
                // Both values must lie in 0..100_000_000_000 and transferred must not exceed
                // total; for example transferred 5 with totalBytes 3 is rejected. Progress reaches
                // the owner only during an active transfer.
                require(bytes in 0..FlashFiles.LIMIT && total in 0..FlashFiles.LIMIT && bytes <= total)
                if (activeTransfer) withContext(Dispatchers.Main) { owner.progress(bytes, total) }
                JSONObject().put("ok", true)
            }
            "transfer-session-closed" -> {
                // Exactly one selector key is allowed, and with its id it must equal
                // finishedCapability. For example, finish with sourceId X and then close with
                // sourceId X; closing with receiveId X, or before finish, fails.
                val transferSelector = p.keys().asSequence().toSet()
                require(
                    transferSelector == setOf("sourceId") ||
                        transferSelector == setOf("receiveId"),
                )
                val capability = transferSelector.single()
                val identifier = capability to Wire.id(p.getString(capability))
                withContext(Dispatchers.Main) {
                    checkProfile()
                    check(activeTransfer && finishedCapability == identifier) {
                        "Эта передача ещё не завершена."
                    }
                    setTransferring(false)
                    JSONObject().put("ok", true)
                }
            }
            else -> throw IllegalArgumentException("Unknown Flash operation")
        }

    /**
     * Properties initialise in declaration order, so this is assigned after the init block;
     * dispatch reaches it only from coroutines launched later.
     */
    private val signalMutex = Mutex()

    /**
     * Refuses devices that have not passed identity-verify, then tells files to accept the peer
     * and records it for the account step in "finish".
     */
    private fun approvePeer(id: String) {
        check(proven.containsKey(id)) { "Устройство ещё не подтвердило соединение." }
        files.approvePeer(id)
        currentPeer = id
    }

    /**
     * Runs on Main. Every toggle clears finishedCapability, so a "finish" record lasts only until
     * the next change. The page is told the value of backgroundActive, which is owner.foreground.
     */
    private suspend fun setTransferring(active: Boolean) = withContext(Dispatchers.Main) {
        activeTransfer = active
        finishedCapability = null
        owner.setTransferActive(active)
        updateScreenLock()
        if (!disposed) {
            content.evaluateJavascript("globalThis.MouseFlashBackground?.(${backgroundActive});", null)
        }
    }

    val backgroundActive: Boolean get() = owner.foreground

    /**
     * Keeps the screen on only while a transfer runs and owner.foreground is false; it does
     * nothing when no activity is attached.
     */
    private fun updateScreenLock() {
        val window = host.get()?.window ?: return
        if (activeTransfer && !backgroundActive) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Allows one picker at a time and needs an attached activity; it suspends until pickerResult
     * or cancellation clears picker.
     */
    private suspend fun pick(intent: Intent): List<Uri> =
        withContext(Dispatchers.Main) {
            check(picker == null) { "Выбор файла уже открыт." }
            val activity =
                host.get() ?: error("Откройте Флэш, чтобы выбрать папку.")
            suspendCancellableCoroutine { continuation ->
                picker = continuation
                continuation.invokeOnCancellation { picker = null }
                try {
                    @Suppress("DEPRECATION")
                    activity.startActivityForResult(intent, PICKER)
                } catch (error: Exception) {
                    picker = null
                    continuation.resumeWithException(error)
                }
            }
        }

    /**
     * Results with another request code, or arriving when no pick is waiting, are ignored. Cancel
     * or missing data resumes the caller with an exception.
     */
    fun pickerResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != PICKER) return
        val continuation = picker ?: return
        picker = null
        if (resultCode != Activity.RESULT_OK || data == null) {
            continuation.resumeWithException(IllegalStateException("Выбор отменён"))
            return
        }
        val uris =
            buildList {
                // Multi-select results come through clipData. data.data is used only when clipData
                // gave nothing, so a single pick is not counted twice.
                val clip = data.clipData
                if (clip != null) {
                    repeat(clip.itemCount) { add(clip.getItemAt(it).uri) }
                }
                data.data?.let { if (isEmpty()) add(it) }
            }
        // Zero URIs, more than 1000, or any non-content scheme fails the whole pick.
        if (uris.isEmpty() || uris.size > 1000 || uris.any { it.scheme != "content" }) {
            continuation.resumeWithException(IllegalArgumentException("Выберите файлы на устройстве."))
            return
        }
        val read = data.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0
        val write = data.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0
        // Persistable grants are taken only when the result carries the persistable flag, with
        // whichever of read and write were granted. A SecurityException skips that URI's grant but
        // keeps the URI.
        uris.forEach { uri ->
            if (data.flags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION != 0) {
                try {
                    when {
                        read && write ->
                            owner.contentResolver.takePersistableUriPermission(
                                uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                            )
                        read ->
                            owner.contentResolver.takePersistableUriPermission(
                                uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION,
                            )
                        write ->
                            owner.contentResolver.takePersistableUriPermission(
                                uri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                            )
                    }
                } catch (_: SecurityException) {
                }
            }
        }
        // Duplicate URIs are removed before the caller gets them.
        continuation.resumeWith(Result.success(uris.distinct()))
    }

    /**
     * Maps and lists are encoded by Wire.json, and other values such as JSONObject by
     * HomeCrypto.json.
     */
    internal fun serialize(value: Any?): String = when (value) {
        null -> "null"
        is Map<*, *>, is List<*> -> Wire.json(value)
        else -> HomeCrypto.json(value)
    }

    /**
     * The payload is inserted as a JSON literal. A JSONObject error goes in as-is, and any other
     * error is quoted as a JS string.
     */
    internal fun reply(id: Long, payload: String, error: Any?) {
        val literalError =
            when (error) {
                null -> "null"
                is JSONObject -> error.toString()
                else -> JSONObject.quote(error.toString())
            }
        content.evaluateJavascript("MouseFlashReply($id,$payload,$literalError);", null)
    }

    /**
     * Account errors become an object with message and status. code is added only when it matches
     * [A-Z0-9_]{1,80}, so "rate_limited" is dropped. policy and serverTime are each added under
     * their own runCatching, so a malformed one is left out without losing the rest.
     */
    internal fun safeError(error: Exception): Any {
        if (error is AccountException) {
            return JSONObject()
                .put("message", HomeAccountRepository.userMessage(error))
                .put("status", error.status)
                .also { result ->
                    if (error.code.matches(Regex("[A-Z0-9_]{1,80}"))) {
                        result.put("code", error.code)
                    }
                    runCatching {
                        error.response?.optJSONObject("policy")?.let {
                            result.put("policy", FlashConnectionProof.policy(it))
                        }
                    }
                    runCatching {
                        error.response?.takeIf { it.has("serverTime") }?.let {
                            result.put("serverTime", it.get("serverTime").let(AccountProof::number))
                        }
                    }
                }
        }
        // Messages with a basic Cyrillic letter or ё/Ё are passed on, cut to 300 characters; any
        // other message is replaced by the fixed text.
        val message = error.message.orEmpty()
        // Only Russian messages are shown to the user as is.
        return if (message.any { it in 'А'..'я' || it == 'ё' || it == 'Ё' }) {
            message.take(300)
        } else {
            "Не удалось продолжить передачу. Проверьте приглашение, свободное место или выберите файлы заново."
        }
    }

    /**
     * After a "finish" has been recorded, a pause closes the whole runtime instead. Otherwise
     * active file work is interrupted and the page gets the mouse-flash-native-pause event.
     */
    fun requestPause() {
        if (disposed) return
        if (finishedCapability != null) {
            shutdown()
            return
        }
        if (activeTransfer) files.interruptActive()
        content.evaluateJavascript("globalThis.dispatchEvent(new Event('mouse-flash-native-pause'));", null)
    }

    /**
     * Runs once; disposed is set first so bridge posts and repeat calls stop. Trust state is
     * wiped, private mode is set, and the pending picker and every coroutine are cancelled. The
     * host activity is finished and the WebView is detached, unhooked from the bridge and
     * destroyed. Signal and file closing run on a separate thread, and the owner is told last.
     */
    fun shutdown() {
        if (disposed) return
        disposed = true
        repository.setPrivateMode(true)
        FlashAccounts.invalidateRequests()
        activeTransfer = false
        finishedCapability = null
        proven.clear()
        provenTranscripts.clear()
        verified.clear()
        activeRoomId = null
        requestBinding = null
        if (::files.isInitialized) files.stopWrites()
        picker?.cancel()
        picker = null
        scope.cancel()
        host.get()?.finish()
        host.clear()
        contextWrapper.setBaseContext(owner.applicationContext)
        (content.parent as? ViewGroup)?.removeView(content)
        content.removeJavascriptInterface(bridgeName)
        content.stopLoading()
        content.destroy()
        Thread {
            signal.close()
            if (::files.isInitialized) files.close()
        }.start()
        owner.runtimeStopped(this)
    }

    companion object {
        /**
         * Request code that pickerResult uses to recognise this runtime's picker results.
         */
        private const val PICKER = 19782
        /**
         * The only file names shouldInterceptRequest will serve besides index.html, all read from
         * the flash/ asset folder.
         */
        private val ASSETS =
            setOf(
                "base.css", "mobile.css", "native.js", "crypto.js", "transfer.js",
                "flash.js", "connection-ui.js", "connection-ui.css", "chrome-icons.js",
            )
        /**
         * Actions routed with the raw payload map to dispatchFile instead of the JSON dispatch
         * table.
         */
        internal val FILE_ACTIONS = setOf(
            "bind-peer", "read-block", "source-hash", "write-block", "complete-file",
            "finish", "pause",
        )
        private val FILE_UI_ACTIONS = setOf(
            "choose-source", "choose-folder", "resume-source", "choose-destination",
            "list-resumable", "list-completed", "open-received-folder",
            "forget-transfer", "transfer-status", "transfer-session-closed",
        )
    }
}
