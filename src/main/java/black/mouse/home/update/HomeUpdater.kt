/*
 * Runs the app's self-update flow: it fetches an update feed, downloads and verifies an APK
 * through a foreground service, records a receipt for a verified download, and hands the file to a
 * system package installer. A process-wide object lazily builds one Controller from the
 * application context and forwards every call to it. The Controller publishes progress as a
 * StateFlow of UpdateState and launches its work on Dispatchers.Main.immediate. A Mutex serializes
 * all work on files under the updates directory. Each operation captures a generation token, and
 * starting, cancelling or reconfiguring work increments the counter, so results from older work
 * are dropped.
 */
package black.mouse.home.update

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.AtomicFile
import black.mouse.home.BuildConfig
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.SocketTimeoutException
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object HomeUpdater {
    /**
     * Marked volatile so the unlocked first read in get sees a Controller that another thread
     * published.
     */
    @Volatile
    private var controller: Controller? = null

    /**
     * Uses double-checked locking. Once the Controller is set, the fast path skips the lock, and
     * the second check inside synchronized stops two racing threads from each building one.
     * Passing applicationContext keeps the singleton from holding an Activity or a Service.
     */
    private fun get(context: Context): Controller = controller ?: synchronized(this) {
        controller ?: Controller(context.applicationContext).also { controller = it }
    }

    fun state(context: Context): StateFlow<UpdateState> = get(context).state
    fun check(context: Context) = get(context).check()
    fun download(context: Context) = get(context).download()
    fun cancel(context: Context) = get(context).cancel()
    fun install(activity: Activity): Boolean = get(activity).install(activity)
    /** Refreshes an updater already in use; one not yet used has nothing to recompute. */
    fun refresh(context: Context) = controller?.refresh()

    @VisibleForTesting
    internal fun configureForTest(context: Context, feedUrl: String) {
        check(BuildConfig.DEBUG)
    }

    /**
     * Returns whether the Controller accepted the token from the service's start intent and
     * launched a download.
     */
    internal fun serviceStart(service: HomeUpdateService, token: Long): Boolean =
        get(service).serviceStart(service, token)

    internal fun serviceFailed(service: HomeUpdateService, token: Long, code: String) =
        get(service).serviceFailed(service, token, code)

    internal fun serviceDestroyed(service: HomeUpdateService) = get(service).serviceDestroyed(service)

    internal class Controller(internal val context: Context) {
        // SupervisorJob keeps one failed child from cancelling the whole scope. Main.immediate
        // runs a launched block at once when the caller is already on the main thread.
        internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        internal val mutable = MutableStateFlow(UpdateState())
        val state: StateFlow<UpdateState> = mutable.asStateFlow()
        // Guards the staging directory, the APK directory and the receipt, so check, download,
        // refresh and install never touch those files at the same time.
        internal val storage = Mutex()
        internal val generation = AtomicLong()
        private var trust: UpdateTrust = UpdatePolicy.production
        internal var job: Job? = null
        internal var http: UpdateHttp? = null
        private var service: HomeUpdateService? = null

        // These are getters, so each access builds a new File or AtomicFile object.
        internal val root: File get() = File(context.filesDir, "updates")
        internal val apkDirectory: File get() = File(root, "apk")
        internal val stageDirectory: File get() = File(root, "staging")
        internal val receipt: AtomicFile get() = AtomicFile(File(root, "ready.json"))

        // The name joins the version code and the sha256, so only a file for this exact candidate
        // matches. For example, code 42 gives "42-<sha256>.apk".
        internal fun apk(candidate: UpdateCandidate) =
            File(apkDirectory, "${candidate.code}-${candidate.sha256}.apk")

        // check, download and refresh return early while one of these phases is current. Phases
        // such as "ready", "error" and "cancelled" do not block them.
        private fun busy() = mutable.value.phase in setOf("checking", "downloading", "verifying")

        // Each operation carries the generation it started with; a newer one ends it.
        internal fun alive(token: Long) {
            // Throwing a CancellationException sends stale work into the callers' silent
            // cancellation catch blocks, so fail() is never reached for it.
            if (generation.get() != token) throw kotlinx.coroutines.CancellationException("Update operation ended")
        }

        // SocketTimeoutException must come before IOException because it is a subclass of it. Any
        // other exception, including an IllegalArgumentException from require, maps to
        // "verification_failed".
        internal fun errorCode(error: Exception): String = when (error) {
            is UpdateFailure -> error.code
            is SocketTimeoutException -> "timeout"
            is IOException -> "network"
            else -> "verification_failed"
        }

        // Increments generation first, so running work stops at its next alive() check. It then
        // cancels the network client and the job and publishes a fresh state with downloaded set
        // to 0. The total is the candidate's size, or 0 when there is no candidate.
        private fun begin(phase: String, candidate: UpdateCandidate? = null): Long {
            val token = generation.incrementAndGet()
            http?.cancel()
            http = null
            job?.cancel()
            job = null
            mutable.value = UpdateState(phase, candidate, 0, candidate?.size ?: 0)
            return token
        }

        internal fun fail(token: Long, code: String) {
            // Only the operation that still owns the current generation may publish an error;
            // failures from stale work are ignored.
            if (generation.get() == token) mutable.value = mutable.value.copy(phase = "error", errorCode = code)
        }

        // Ends all work, including any attached service, before it swaps the trust, so nothing
        // started under the old trust finishes. The state then goes back to its default.
        fun configure(value: UpdateTrust) {
            generation.incrementAndGet()
            http?.cancel()
            job?.cancel()
            http = null
            job = null
            service?.finishUpdate()
            service = null
            trust = value
            mutable.value = UpdateState()
        }

        internal fun installed(selectedTrust: UpdateTrust): InstalledUpdateIdentity {
            val identity = UpdateVerifier.installed(context)
            UpdatePolicy.installedMatches(identity, selectedTrust)
            return identity
        }

        // busy() and begin() run inside the launch, so the check-then-begin step happens on the
        // scope's main dispatcher. The trust is read once and passed down, so a later configure
        // cannot change it mid-run. The inner launch is stored in job so that begin and cancel can
        // stop it.
        fun check() {
            scope.launch {
                if (busy()) return@launch
                val token = begin("checking")
                val selected = trust
                val client = UpdateHttp(selected)
                http = client
                job = scope.launch { checkCoroutine(token, selected, client) }
            }
        }

        fun download() {
            scope.launch {
                if (busy()) return@launch
                // A download needs a candidate from an earlier check and is skipped when a
                // verified file is already ready.
                val candidate = mutable.value.candidate ?: return@launch
                if (mutable.value.phase == "ready") return@launch
                // begin sets the phase to "downloading" before the service starts, which
                // serviceStart requires. The token goes to the service in the "operation" extra.
                val token = begin("downloading", candidate)
                try {
                    ContextCompat.startForegroundService(
                        context,
                        Intent(context, HomeUpdateService::class.java)
                            .setAction("black.mouse.home.update.DOWNLOAD")
                            .putExtra("operation", token)
                    )
                } catch (_: RuntimeException) {
                    // If the platform refuses to start the service, the operation ends with
                    // "foreground_unavailable".
                    fail(token, "foreground_unavailable")
                }
            }
        }

        fun serviceStart(host: HomeUpdateService, token: Long): Boolean {
            // Rejects stale or duplicate starts. The token must still be current, the phase must
            // be "downloading", and no job or service may be attached. A redelivered intent that
            // carries an older token therefore returns false.
            if (generation.get() != token || mutable.value.phase != "downloading" || job != null || service != null) return false
            val candidate = mutable.value.candidate ?: return false
            val selected = trust
            service = host
            val client = UpdateHttp(selected)
            http = client
            job = scope.launch {
                try {
                    // Limits the download and its verification together to 15 × 60 × 1000 =
                    // 900,000 ms.
                    withTimeout(15 * 60 * 1_000L) { serviceStartWork(this@Controller, selected, candidate, client, token) }
                    // Checks the token again, so a cancel that raced the download's completion
                    // does not switch the state to ready.
                    alive(token)
                    mutable.value = UpdateState("ready", candidate, candidate.size, candidate.size, permission = permissionNeeded())
                } catch (_: TimeoutCancellationException) {
                    client.cancel()
                    fail(token, "timeout")
                } catch (_: kotlinx.coroutines.CancellationException) {
                } catch (error: Exception) {
                    fail(token, errorCode(error))
                } finally {
                    client.cancel()
                    if (generation.get() == token) {
                        http = null
                        job = null
                    }
                    if (service === host) {
                        service = null
                        host.finishUpdate()
                    }
                }
            }
            return true
        }

        // AtomicFile writes a new copy and commits it on finishWrite, so a crash leaves either the
        // old receipt or the new one. fd.sync flushes the bytes to disk before the commit. On any
        // error the partial write is discarded and the failure is reported as "storage". The
        // content is the candidate's rawFeed text, which refreshRestored parses again.
        internal fun saveReceipt(candidate: UpdateCandidate) {
            var output: java.io.FileOutputStream? = null
            try {
                output = receipt.startWrite()
                output.write(candidate.rawFeed.toByteArray(Charsets.UTF_8))
                output.fd.sync()
                receipt.finishWrite(output)
            } catch (error: Exception) {
                output?.let(receipt::failWrite)
                throw UpdateFailure("storage")
            }
        }

        // Increments generation so that running work ends at its next alive() check. The candidate
        // is kept, so download can start again.
        fun cancel() {
            scope.launch {
                generation.incrementAndGet()
                http?.cancel()
                job?.cancel()
                http = null
                job = null
                service?.finishUpdate()
                service = null
                mutable.value = mutable.value.copy(phase = "cancelled", downloaded = 0, errorCode = null)
            }
        }

        // Stops work and records the error only when the token is current. It increments
        // generation again so a late finally or progress callback from that job makes no changes.
        // finishUpdate is called on the host either way, so a stale service still stops.
        fun serviceFailed(host: HomeUpdateService, token: Long, code: String) {
            if (generation.get() == token) {
                http?.cancel()
                job?.cancel()
                http = null
                job = null
                generation.incrementAndGet()
                mutable.value = mutable.value.copy(phase = "error", errorCode = code)
            }
            if (service === host) service = null
            host.finishUpdate()
        }

        fun serviceDestroyed(host: HomeUpdateService) {
            // A service destroyed while still attached counts as a failure of the current
            // generation with code "interrupted"; a detached service is ignored.
            if (service === host) serviceFailed(host, generation.get(), "interrupted")
        }

        fun refresh() {
            scope.launch {
                if (busy()) return@launch
                // When an update is already ready, refresh only recomputes whether install
                // permission is needed.
                if (mutable.value.phase == "ready") {
                    mutable.value = mutable.value.copy(errorCode = null, permission = permissionNeeded())
                    return@launch
                }
                // Increments the counter directly instead of calling begin, so the phase and the
                // candidate stay as they are while the refresh runs.
                val token = generation.incrementAndGet()
                val selected = trust
                job = scope.launch { runRefresh(token, selected) }
            }
        }

        // Under the lock, the candidate's APK must pass the same file checks as in install before
        // the installed identity is read. With no candidate, or when the installed identity
        // matches the trust, nothing changes. Otherwise the phase becomes "available" and a
        // download is started. Any exception other than a cancellation (a newer operation or a
        // cancel) gives "update_missing" and also starts a download.
        private suspend fun runRefresh(token: Long, selected: UpdateTrust) {
            try {
                val identity = storage.withLock {
                    alive(token)
                    val candidate = mutable.value.candidate
                    if (candidate == null) {
                        null
                    } else {
                        val selectedFile = apk(candidate)
                        if (!selectedFile.isFile || Files.isSymbolicLink(selectedFile.toPath()) || selectedFile.canonicalPath != selectedFile.absolutePath) throw UpdateFailure("update_missing")
                        if (!selectedFile.setReadOnly()) throw UpdateFailure("verification_failed")
                        UpdateVerifier.installed(context)
                    }
                }
                if (identity == null || runCatching { UpdatePolicy.installedMatches(identity, selected) }.isSuccess) return
                mutable.value = mutable.value.copy(phase = "available", errorCode = null)
                download()
            } catch (_: kotlinx.coroutines.CancellationException) {
            } catch (_: Exception) {
                mutable.value = mutable.value.copy(phase = "available", errorCode = "update_missing")
                download()
            } finally {
                // Only job is cleared because refresh never creates a network client.
                if (generation.get() == token) job = null
            }
        }

        // True when the user still has to grant this app permission to install unknown apps.
        internal fun permissionNeeded(): Boolean =
            !context.packageManager.canRequestPackageInstalls()

        fun install(activity: Activity): Boolean {
            // Must run on the main thread because it changes controller state directly and returns
            // its answer synchronously.
            if (Looper.myLooper() != Looper.getMainLooper()) return false
            val candidate = mutable.value.candidate ?: return false
            if (mutable.value.phase != "ready" || activity.isFinishing || activity.isDestroyed) return false
            val selected = trust
            // The "verifying" phase makes busy() true, so check, download and refresh wait, and
            // begin cancels any other work.
            val token = begin("verifying", candidate)
            // A weak reference keeps a long verification from holding on to a closed Activity; it
            // is checked again after the verification.
            val host = WeakReference(activity)
            job = scope.launch {
                try {
                    // The file checks and the verification run on IO under the storage lock, so a
                    // concurrent check cannot delete the file while it is being verified.
                    withContext(Dispatchers.IO) {
                        alive(token)
                        storage.withLock {
                            alive(token)
                            val selectedFile = apk(candidate)
                            if (!selectedFile.isFile || Files.isSymbolicLink(selectedFile.toPath()) || selectedFile.canonicalPath != selectedFile.absolutePath) throw UpdateFailure("update_missing")
                            if (!selectedFile.setReadOnly()) throw UpdateFailure("verification_failed")
                            UpdateVerifier.verify(context, selectedFile, candidate, installed(selected)) { alive(token) }
                        }
                    }
                    alive(token)
                    val current = host.get()
                    // The state is set back to "ready" before any early return, so the user can
                    // try again.
                    mutable.value = UpdateState("ready", candidate, candidate.size, candidate.size, permission = permissionNeeded())
                    // The activity must still exist and be a LifecycleOwner that is at least
                    // RESUMED. An activity that is not a LifecycleOwner yields null, which is not
                    // true, so it always ends with "open_app".
                    if (current == null || current.isFinishing || current.isDestroyed || (current as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) != true) {
                        mutable.value = mutable.value.copy(errorCode = "open_app")
                        return@launch
                    }
                    // Without install permission, the user is sent to this package's
                    // unknown-sources settings screen, and the state reports "install_permission"
                    // instead of opening the installer.
                    if (permissionNeeded()) {
                        current.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${context.packageName}")
                            )
                        )
                        mutable.value = mutable.value.copy(errorCode = "install_permission", permission = true)
                        return@launch
                    }
                    // The FileProvider authority "<packageName>.updates" must match a provider
                    // that serves this file. The read grant flag, together with the ClipData entry
                    // for the same URI, lets the chosen installer open it.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk(candidate))
                    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.clipData = ClipData.newRawUri("Mouse update", uri)
                    // Only system (or updated system) installers are allowed to handle the package.
                    val trusted = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                        .map { it.activityInfo }
                        .filter { it.applicationInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 }
                    updateRequire(trusted.isNotEmpty(), "installer_unavailable")
                    // Prefer the default handler when it is one of the trusted installers.
                    val subject = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
                    // Uses the default handler when it is one of the trusted installers, otherwise
                    // the first trusted one. The explicit component makes sure that only this
                    // target receives the intent.
                    val target = trusted.firstOrNull { it.packageName == subject?.packageName && it.name == subject?.name } ?: trusted.first()
                    intent.component = ComponentName(target.packageName, target.name)
                    current.startActivity(intent)
                } catch (_: kotlinx.coroutines.CancellationException) {
                } catch (error: Exception) {
                    // An ActivityNotFoundException from startActivity is reported as
                    // "installer_unavailable"; any other exception goes through errorCode.
                    fail(token, if (error is android.content.ActivityNotFoundException) "installer_unavailable" else errorCode(error))
                } finally {
                    if (generation.get() == token) job = null
                }
            }
            return true
        }
    }
}
